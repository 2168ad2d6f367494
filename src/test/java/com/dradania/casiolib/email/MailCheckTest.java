package com.dradania.casiolib.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dradania.casiolib.LibService;
import com.dradania.casiolib.application.MailAccountInfo;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;

import localserver.MailServerStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** POP3 and IMAP checks against the local mail server stand-in, at the account row's address. */
@RunWith(RobolectricTestRunner.class)
public class MailCheckTest {

    private static Object[] check(boolean imap, MailServerStandIn server, String password) throws Exception {
        LibService lib = new LibService();
        MailAccountInfo account = new MailAccountInfo();
        account.setAddress("walker@example.org");
        account.setAccountName("walker");
        account.setAccountPassword(password);
        account.setServerName("127.0.0.1");
        account.setServerPort(imap ? server.getImapPort() : server.getPop3Port());
        account.setIsImap(imap);
        account.setIsEnabled(true);
        CompletableFuture<Object[]> done = new CompletableFuture<>();
        IOnFinishedMailCheckListener listener = (info, code) -> done.complete(new Object[] {info, code});
        long target = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(15);
        if (imap) {
            new ImapMailClient(lib.service).checkNewMail(DeviceType.GPW_2000, account, false, target, false, listener);
        } else {
            new PopMailClient(lib.service).checkNewMail(DeviceType.GPW_2000, account, false, target, false, listener);
        }
        return done.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void newMailIsFoundOverPop3AndImapAndAWrongPasswordIsReported() throws Exception {
        Path box = Files.createTempDirectory("mailbox");
        String date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date(System.currentTimeMillis() - 60000));
        Files.writeString(box.resolve("1.eml"), "From: Anna Field <anna@example.org>\r\nDate: " + date
                + "\r\nSubject: Lunch\r\n\r\nAt noon?\r\n");
        MailServerStandIn server = new MailServerStandIn(box, "walker", "secret", 0, 0);
        try {
            for (boolean imap : new boolean[] {false, true}) {
                Object[] result = check(imap, server, "secret");
                assertEquals(ResultCode.SUCCESS, result[1]);
                assertEquals("anna@example.org", ((NewMailInfo) result[0]).getAddress());
                assertTrue(((NewMailInfo) result[0]).getDisplayString().length() > 0);
            }
            Object[] refused = check(false, server, "wrong");
            assertEquals(ResultCode.INCORRECT_ACCOUNT, refused[1]);
            assertNull(refused[0]);
        } finally {
            server.close();
        }
    }
}
