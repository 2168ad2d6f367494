/*
 * Runs IMAP new-mail checks one at a time: checkNewMail queues a MailCheckTask on a single-thread
 * executor, and close() stops that queue. A task connects through MailCheckBase, whose reader it
 * shares, requires an untagged OK greeting, logs in, selects INBOX and takes the message count
 * from the EXISTS line. fetchNewest then reads headers from the highest sequence number down. A
 * started task ends with LOGOUT when logged in, then disconnect, then the listener call.
 */
package com.dradania.casiolib.email;

import android.content.Context;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.MailAccountInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Checks the INBOX of an IMAP account for new mail, like PopMailClient: LOGIN, SELECT INBOX,
 * then the From and Date headers of the messages, newest first.
 */
public class ImapMailClient
{
    private static final String TAG = "IMAP";
    /**
     * The greeting must start with this; any other greeting, or none, ends the check as
     * NOT_RESPONDING_SERVER.
     */
    private static final String RESPONSE_UNTAGGED_OK_STR = "* OK";
    /**
     * Suffix of the untagged SELECT reply that gives the message count, as in "* 12 EXISTS".
     */
    private static final String RESPONSE_EXISTS_STR = " EXISTS";
    private static final String RESPONSE_FROM_STR = "From:";
    private static final String RESPONSE_DATE_STR = "Date:";

    private final Context mContext;
    /**
     * A single thread, so queued checks run in submission order and never overlap on this client.
     */
    private final ExecutorService mMainExecutor;
    private boolean mClosed = false;
    private final Object mCloseLock = new Object();

    public ImapMailClient(Context context)
    {
        mContext = context;
        mMainExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Queues one check. The listener gets exactly one callback for this call, unless close() drops
     * the check before it starts.
     */
    public void checkNewMail(
            final CasioLibUtil.DeviceType deviceType,
            final MailAccountInfo info,
            final boolean enableReceiveFilter,
            final long targetTime,
            final boolean triggerFromWatch,
            final IOnFinishedMailCheckListener listener)
    {
        boolean isClosed;
        // Testing the flag and queuing under the same lock as close() means a task is never handed
        // to a stopped executor, which would throw.
        synchronized (mCloseLock)
        {
            isClosed = mClosed;
            if (!isClosed)
            {
                mMainExecutor.execute(new MailCheckTask(deviceType, info, enableReceiveFilter,
                        targetTime, triggerFromWatch, listener));
            }
        }
        if (isClosed)
        {
            listener.onFinishedMailCheck(null /* new mail info */, ResultCode.UNKNOWN_ERR);
        }
    }

    public void close()
    {
        synchronized (mCloseLock)
        {
            // shutdownNow drops queued checks without a callback and only interrupts a running
            // one.
            mMainExecutor.shutdownNow();
            mClosed = true;
        }
    }

    /**
     * One IMAP check. The finally block always notifies the listener exactly once.
     */
    public class MailCheckTask extends MailCheckBase implements Runnable
    {
        private final IOnFinishedMailCheckListener mListener;
        private int mTagNo = 0;

        public MailCheckTask(
                CasioLibUtil.DeviceType deviceType,
                MailAccountInfo info,
                boolean enableReceiveFilter,
                long targetTime,
                boolean triggerFromWatch,
                IOnFinishedMailCheckListener listener)
        {
            super(TAG, deviceType, info, enableReceiveFilter, targetTime, triggerFromWatch);
            mListener = listener;
        }

        @Override
        public void run()
        {
            Log.d(Log.Tag.MAIL, "run mail check [" + getMailAccountInfo().getAccountName() + "]");

            // Stays UNKNOWN_ERR when SELECT fails or an IOException escapes, including a read
            // timeout.
            ResultCode result = ResultCode.UNKNOWN_ERR;
            boolean loggedIn = false;
            NewMailInfo newMailInfo = null;
            try
            {
                if (!connect())
                {
                    result = ResultCode.NOT_RESPONDING_SERVER;
                    return;
                }
                String greeting = mReader.readLine();
                Log.d(Log.Tag.MAIL, TAG + " receive <-- [" + greeting + "]");
                if (greeting == null || !greeting.startsWith(RESPONSE_UNTAGGED_OK_STR))
                {
                    result = ResultCode.NOT_RESPONDING_SERVER;
                    return;
                }

                MailAccountInfo info = getMailAccountInfo();
                List<String> lines = new ArrayList<String>();
                // Both fields go out as quoted strings; the second argument is what the log shows,
                // with the password masked.
                if (!command("LOGIN " + quote(info.getAccountName()) + " " + quote(info.getAccountPassword()),
                        "LOGIN " + quote(info.getAccountName()) + " *****", lines))
                {
                    // Any failed command counts here, including a NO or BAD reply, a failed send
                    // or the stream ending.
                    result = ResultCode.INCORRECT_ACCOUNT;
                    return;
                }
                loggedIn = true;

                lines.clear();
                if (!command("SELECT INBOX", null, lines))
                {
                    return;
                }
                int exists = 0;
                for (String line : lines)
                {
                    // If several EXISTS lines arrive, the last one wins; with none, exists stays 0
                    // and fetchNewest reads nothing.
                    if (line.startsWith("* ") && line.endsWith(RESPONSE_EXISTS_STR))
                    {
                        // For "* 12 EXISTS" this takes the text between index 2 and the suffix,
                        // "12", giving 12.
                        exists = MailUtils.toInt(line.substring(2, line.length() - RESPONSE_EXISTS_STR.length()).trim());
                    }
                }
                newMailInfo = fetchNewest(exists);
                result = ResultCode.SUCCESS;
            }
            catch (IOException e)
            {
                Log.w(Log.Tag.MAIL, "catch:" + e.toString(), e);
            }
            finally
            {
                if (loggedIn)
                {
                    try
                    {
                        // The LOGOUT reply is ignored; an IOException is only logged so disconnect
                        // and the callback still happen.
                        command("LOGOUT", null, new ArrayList<String>());
                    }
                    catch (IOException e)
                    {
                        Log.w(Log.Tag.MAIL, "catch:" + e.toString(), e);
                    }
                }
                disconnect();
                mListener.onFinishedMailCheck(newMailInfo, result);
            }
        }

        /**
         * Walks the messages from the highest sequence number down, with the same rules as
         * PopMailClient: the first one newer than the stored newest date, within the time limit,
         * that passes the contacts filter.
         */
        private NewMailInfo fetchNewest(int exists) throws IOException
        {
            NewMailInfo result = null;
            // Date of the first message, counting down, that is newer than the stored newest date
            // and not future-dated; -1 until one is seen.
            long minGtsTime = -1;
            for (int msgId = exists; msgId >= 1; msgId--)
            {
                List<String> lines = new ArrayList<String>();
                if (!command("FETCH " + msgId + " (BODY.PEEK[HEADER.FIELDS (FROM DATE)])", null, lines))
                {
                    return null;
                }
                NewMailInfo newMailInfo = parseHeaders(lines);
                if (newMailInfo == null || isTooFuture(newMailInfo))
                {
                    continue;
                }
                if (newMailInfo.getDate() <= getMailAccountInfo().getNewestData())
                {
                    // The first message not newer than the stored date stops the walk, as
                    // everything below it counts as already seen.
                    break;
                }
                if (minGtsTime == -1)
                {
                    // Recorded before the time limit and contacts filter, so the stored date moves
                    // forward even when nothing is alerted.
                    minGtsTime = newMailInfo.getDate();
                }
                if (!isEnableTimeLimit(newMailInfo))
                {
                    // For a polling check set up at 10:00 with the next due at 10:15, a message
                    // dated before 9:45 stops the walk: 10:00 minus the 15-minute interval.
                    break;
                }
                // A sender rejected by the contacts filter does not stop the walk; the next older
                // message is tried.
                if (isPassedContactsFilterAndSetWritingData(mContext, newMailInfo))
                {
                    result = newMailInfo;
                    break;
                }
            }

            MailAccountInfo accountInfo = getMailAccountInfo();
            // The stored date only moves forward: with 1000 stored and minGtsTime 1500 it becomes
            // 1500, keyed by the account address.
            if (minGtsTime != -1 && accountInfo.getNewestData() < minGtsTime)
            {
                CasioLib.getInstance().getDBHelper().updateNewestDataMailAccount(
                        accountInfo.getAddress(), minGtsTime);
            }
            return result;
        }

        /**
         * Sends a tagged command and reads up to its tagged reply. True when the reply is OK.
         */
        private boolean command(String command, String logText, List<String> lines) throws IOException
        {
            String tag = "A" + (++mTagNo);
            if (!sendData(tag + " " + command, tag + " " + (logText != null ? logText : command)))
            {
                return false;
            }
            String line;
            while ((line = mReader.readLine()) != null)
            {
                Log.d(Log.Tag.MAIL, TAG + " receive <-- [" + line + "]");
                // Only a line starting with this call's tag and a space ends the read; for "A3 OK
                // SELECT completed" the status after "A3 " starts with OK, giving true, while NO
                // or BAD gives false.
                if (line.startsWith(tag + " "))
                {
                    return line.substring(tag.length() + 1).startsWith("OK");
                }
                lines.add(line);
            }
            return false;
        }

        private NewMailInfo parseHeaders(List<String> lines)
        {
            NewMailInfo newMailInfo = new NewMailInfo();
            for (int i = 0; i < lines.size(); i++)
            {
                String line = lines.get(i);
                // FETCH framing lines, such as the one opening the literal and the closing
                // parenthesis, match neither prefix and are ignored.
                if (line.regionMatches(true, 0, RESPONSE_FROM_STR, 0, RESPONSE_FROM_STR.length()))
                {
                    // A folded header goes on in lines that start with white space.
                    while (i + 1 < lines.size() && (lines.get(i + 1).startsWith(" ") || lines.get(i + 1).startsWith("\t")))
                    {
                        line += lines.get(++i);
                    }
                    newMailInfo.setAddress(MailUtils.getAddressFromHeader(line.substring(RESPONSE_FROM_STR.length())));
                }
                else if (line.regionMatches(true, 0, RESPONSE_DATE_STR, 0, RESPONSE_DATE_STR.length()))
                {
                    String date = line.substring(RESPONSE_DATE_STR.length()).trim();
                    try
                    {
                        // Locale.US lets English day and month names parse whatever the device
                        // locale; the pattern needs the weekday, and parse ignores text after the
                        // zone.
                        newMailInfo.setDate(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(date).getTime());
                    }
                    catch (ParseException e)
                    {
                        Log.w(Log.Tag.MAIL, "failed to parse date. date=" + date, e);
                    }
                }
            }
            // Without both a non-empty address and a non-zero date the message is unusable, and
            // fetchNewest skips it.
            if (newMailInfo.getAddress() == null || newMailInfo.getAddress().isEmpty() || newMailInfo.getDate() == 0)
            {
                return null;
            }
            return newMailInfo;
        }

        private String quote(String value)
        {
            // Backslashes are escaped before quotes so the backslashes added for quotes are not
            // doubled: a"b\c is sent as "a\"b\\c". A null value becomes an empty quoted string.
            return "\"" + (value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"")) + "\"";
        }
    }
}
