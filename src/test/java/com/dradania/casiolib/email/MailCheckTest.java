/*
 * Checks PopMailClient and ImapMailClient against a local mail server whose mailbox is a temporary
 * directory of .eml files. check builds an enabled MailAccountInfo for the server's POP3 or IMAP
 * port and runs checkNewMail with a listener that completes a future. It returns the pair
 * {NewMailInfo or null, ResultCode}. Each test writes one message, starts the server and runs both
 * protocols against it, then closes the server in a finally block.
 */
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

    /**
     * The short form is a polling check (not triggered from the watch) with nothing seen before.
     */
    private static Object[] check(boolean imap, MailServerStandIn server, String password) throws Exception {
        return check(imap, server, password, false, 0);
    }

    private static Object[] check(boolean imap, MailServerStandIn server, String password, boolean triggerFromWatch,
            long newestSeen) throws Exception {
        LibService lib = new LibService();
        MailAccountInfo account = new MailAccountInfo();
        account.setAddress("walker@example.org");
        account.setAccountName("walker");
        account.setAccountPassword(password);
        account.setServerName("127.0.0.1");
        account.setServerPort(imap ? server.getImapPort() : server.getPop3Port());
        account.setIsImap(imap);
        account.setIsEnabled(true);
        // Mail whose date is not after this value is not reported; the second test passes a
        // message's own date and gets null.
        account.setNewestData(newestSeen);
        CompletableFuture<Object[]> done = new CompletableFuture<>();
        IOnFinishedMailCheckListener listener = (info, code) -> done.complete(new Object[] {info, code});
        // The target time handed to the clients is 15 minutes ahead of now.
        long target = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(15);
        if (imap) {
            new ImapMailClient(lib.service).checkNewMail(DeviceType.GPW_2000, account, false, target, triggerFromWatch, listener);
        } else {
            new PopMailClient(lib.service).checkNewMail(DeviceType.GPW_2000, account, false, target, triggerFromWatch, listener);
        }
        // Waits at most 10 s, so a listener that never fires fails the test with a timeout instead
        // of hanging.
        return done.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void newMailIsFoundOverPop3AndImapAndAWrongPasswordIsReported() throws Exception {
        Path box = Files.createTempDirectory("mailbox");
        // An RFC 822 style date from one minute ago, formatted with Locale.US so day and month
        // names are in English.
        String date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date(System.currentTimeMillis() - 60000));
        // Header lines end in CRLF, and a blank line separates the header from the body, as mail
        // messages need.
        Files.writeString(box.resolve("1.eml"), "From: Anna Field <anna@example.org>\r\nDate: " + date
                + "\r\nSubject: Lunch\r\n\r\nAt noon?\r\n");
        MailServerStandIn server = new MailServerStandIn(box, "walker", "secret", 0, 0);
        try {
            // POP3 runs first and IMAP second, against the same mailbox and server.
            for (boolean imap : new boolean[] {false, true}) {
                Object[] result = check(imap, server, "secret");
                assertEquals(ResultCode.SUCCESS, result[1]);
                assertEquals("anna@example.org", ((NewMailInfo) result[0]).getAddress());
                assertTrue(((NewMailInfo) result[0]).getDisplayString().length() > 0);
            }
            // A wrong password gives INCORRECT_ACCOUNT and no mail info.
            Object[] refused = check(false, server, "wrong");
            assertEquals(ResultCode.INCORRECT_ACCOUNT, refused[1]);
            assertNull(refused[0]);
        } finally {
            // Closed in finally, so the server's ports are freed even when an assertion fails.
            server.close();
        }
    }

    /** A polling check alerts only mail of the last interval (15 min) that is newer than the newest seen. */
    @Test
    public void onlyMailOfTheLastIntervalNotSeenBeforeIsNew() throws Exception {
        Path box = Files.createTempDirectory("mailbox");
        // 40 minutes old, outside the 15-minute polling interval.
        long sent = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(40);
        Files.writeString(box.resolve("1.eml"), "From: anna@example.org\r\nDate: "
                + new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date(sent)) + "\r\n\r\nHi\r\n");
        MailServerStandIn server = new MailServerStandIn(box, "walker", "secret", 0, 0);
        try {
            for (boolean imap : new boolean[] {false, true}) {
                assertNull(check(imap, server, "secret")[0]); // older than the interval
                // A check triggered from the watch has no time limit, so the old message is found.
                Object[] asked = check(imap, server, "secret", true, 0); // the watch asked: no time limit
                // Compared in whole seconds, since the Date header carries no milliseconds.
                assertEquals(sent / 1000, ((NewMailInfo) asked[0]).getDate() / 1000);
                // Passing the found date as the newest seen leaves nothing new, yet the result is
                // still SUCCESS.
                Object[] seen = check(imap, server, "secret", true, ((NewMailInfo) asked[0]).getDate());
                assertEquals(ResultCode.SUCCESS, seen[1]);
                assertNull(seen[0]);
            }
        } finally {
            server.close();
        }
    }
}
