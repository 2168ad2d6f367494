/*
 * Checks a POP3 mailbox in the background for the newest message that passes the time and contact
 * filters, then reports it to a listener. checkNewMail queues a MailCheckTask on a single-thread
 * executor. The task connects, reads the greeting, sends USER and PASS, runs LIST, then sends TOP
 * for the message numbers from highest to lowest until one qualifies. Each server reply is read on
 * a second single-thread executor and waited for with a timeout, so a silent server cannot stall a
 * check forever. mCloseLock guards mClosed and every submission to both executors, so after
 * close() new checks fail at once with UNKNOWN_ERR and pending reads give up.
 */
package com.dradania.casiolib.email;

import android.content.Context;
import android.text.TextUtils;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.MailAccountInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class PopMailClient
{
    private static final String TAG = "POP";
    private static final String RESPONSE_OK_STR       = "+OK";
    private static final String RESPONSE_ERR_STR      = "-ERR";
    /**
     * A reply line that is exactly "." ends a multi-line POP3 reply. The From: and Date: prefixes
     * are matched case-sensitively with startsWith.
     */
    private static final String RESPONSE_PERIOD_STR   = ".";
    private static final String RESPONSE_FROM_STR     = "From:";
    private static final String RESPONSE_DATE_STR     = "Date:";

    private final Context mContext;
    private final ExecutorService mMainExecutor;
    private final ExecutorService mReceiveResponseExecutor;
    /**
     * Set only by close() and never cleared. It is read and written only while holding mCloseLock.
     */
    private boolean mClosed = false;
    private final Object mCloseLock = new Object();

    public PopMailClient(Context context)
    {
        mContext = context;
        // Whole checks run one at a time, in the order they were queued. Blocking reads run on the
        // separate executor so the check thread can stop waiting when the timeout passes.
        mMainExecutor = Executors.newSingleThreadExecutor();
        mReceiveResponseExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Each call queues one independent check, and the listener is called once when that check
     * ends. If the client is already closed, the listener is called at once on the caller's thread
     * with null and UNKNOWN_ERR.
     */
    public void checkNewMail(
            final CasioLibUtil.DeviceType deviceType,
            final MailAccountInfo info,
            final boolean enableReceiveFilter,
            final long wearLocationUpdateIntervalMinutes,
            final boolean enableWearLocationForEmailFetch,
            final IOnFinishedMailCheckListener listener)
    {
        boolean isClosed;
        synchronized (mCloseLock)
        {
            isClosed = mClosed;
            if (!isClosed)
            {
                mMainExecutor.execute(
                        new MailCheckTask(
                                deviceType,
                                info,
                                enableReceiveFilter,
                                wearLocationUpdateIntervalMinutes,
                                enableWearLocationForEmailFetch,
                                listener));
            }
        }
        // The listener is called after the lock is released, so its code never runs while
        // mCloseLock is held.
        if (isClosed)
        {
            listener.onFinishedMailCheck(null /* new mail info */, ResultCode.UNKNOWN_ERR);
        }
    }

    /**
     * shutdownNow interrupts any running task. A check already in progress has its next read fail,
     * because mClosed is now true or its wait is interrupted. It then still finishes through run's
     * finally block and notifies its listener.
     */
    public void close()
    {
        synchronized (mCloseLock)
        {
            mMainExecutor.shutdownNow();
            mReceiveResponseExecutor.shutdownNow();
            mClosed = true;
        }
    }

    /**
     * mLines holds every line read for one reply. mStatus stays false when nothing could be read.
     */
    public static class ReadResponse
    {
        public final List<String> mLines = new ArrayList<String>();
        public boolean mStatus = false;

        private ReadResponse()
        {
        }
    }

    /**
     * Reads exactly one line. The status is true only when that line starts with "+OK". If the
     * stream has ended, readLine returns null and the result is an empty response with status
     * false.
     */
    public static class OneLineReadResponseTask implements Callable<ReadResponse>
    {
        private final BufferedReader mReader;

        public OneLineReadResponseTask(BufferedReader reader)
        {
            mReader = reader;
        }

        @Override
        public ReadResponse call()
        {
            ReadResponse response = new ReadResponse();
            String line;
            try
            {
                line = mReader.readLine();
                Log.d(Log.Tag.MAIL, TAG + " receive <-- [" + line + "]");
                if (line != null)
                {
                    response.mLines.add(line);
                    response.mStatus = line.startsWith(RESPONSE_OK_STR);
                }
            }
            catch (IOException e)
            {
                Log.w(Log.Tag.MAIL, "catch:" + e.toString(), e);
                response.mStatus = false;
            }
            return response;
        }

    }

    /**
     * Reads a multi-line reply. A line that is exactly "." ends it with success, and a line
     * starting with "-ERR" ends it with failure. End of stream, an I/O error or interruption also
     * end it with failure. The returned lines include the status line and the closing ".".
     */
    public static class ReadResponseTask implements Callable<ReadResponse>
    {
        private final BufferedReader mReader;

        public ReadResponseTask(BufferedReader reader)
        {
            mReader = reader;
        }

        @Override
        public ReadResponse call()
        {
            String line;
            ReadResponse response = new ReadResponse();
            // Interruption is checked only between lines, so it cannot end a readLine that is
            // already blocked. Thread.interrupted also clears the interrupted flag.
            while (Thread.interrupted() == false)
            {
                try
                {
                    line = mReader.readLine();
                    Log.d(Log.Tag.MAIL, TAG + " receive <-- [" + line + "]");
                    if (line == null)
                    {
                        break;
                    }
                    response.mLines.add(line);

                    if (line.equals(RESPONSE_PERIOD_STR))
                    {
                        response.mStatus = true;
                        break;
                    }
                    else if (line.startsWith(RESPONSE_ERR_STR))
                    {
                        response.mStatus = false;
                        break;
                    }
                }
                catch (IOException e)
                {
                    Log.w(Log.Tag.MAIL, "catch:" + e.toString(), e);
                    response.mStatus = false;
                    break;
                }
            }

            return response;
        }
    }

    public class MailCheckTask extends MailCheckBase implements Runnable
    {
        private final IOnFinishedMailCheckListener mListener;

        public MailCheckTask(
                CasioLibUtil.DeviceType deviceType,
                MailAccountInfo info,
                boolean enableReceiveFilter,
                long wearLocationUpdateIntervalMinutes,
                boolean enableWearLocationForEmailFetch,
                IOnFinishedMailCheckListener listener)
        {
            super(
                    TAG,
                    deviceType,
                    info,
                    enableReceiveFilter,
                    wearLocationUpdateIntervalMinutes,
                    enableWearLocationForEmailFetch);
            mListener = listener;
        }

        @Override
        public void run()
        {
            Log.d(Log.Tag.MAIL, "run mail check [" + getMailAccountInfo().getAccountName() + "]");

            // UNKNOWN_ERR is the default, so an exception thrown before any result is set reaches
            // the listener as UNKNOWN_ERR before it propagates.
            ResultCode result = ResultCode.UNKNOWN_ERR;
            boolean connectionEstablished = false;
            NewMailInfo newMailInfo = null;

            try
            {
                // Each early return below still passes through the finally block, so the check
                // always disconnects and notifies the listener.
                if (connect() == false)
                {
                    result = ResultCode.NOT_RESPONDING_SERVER;
                    return;
                }

                // Connection is physically established, but we have to wait
                // the response from the POP server.
                if (readOneLine() == false)
                {
                    result = ResultCode.NOT_RESPONDING_SERVER;
                    return;
                }

                // User authentication.
                // - USER ***
                // + OK User name accepted, password please
                user();
                if (readOneLine() == false)
                {
                    //  We consider this case an authentication error.
                    result = ResultCode.INCORRECT_ACCOUNT;
                    return;
                }

                // Password authentication.
                pass();
                // The PASS reply is not read here. It becomes the first line that LIST's read
                // sees, so a "-ERR" answer to PASS ends that read with failure and list() returns
                // null, which is reported as INCORRECT_ACCOUNT.
                connectionEstablished = true;

                // Get the mail messages.
                int[] messages = list();
                if (messages == null)
                {
                    result = ResultCode.INCORRECT_ACCOUNT;
                }
                else
                {
                    result = ResultCode.SUCCESS;

                    // Count for getting only newest mail
                    if (messages.length != 0)
                    {
                        // An empty mailbox still counts as SUCCESS, with newMailInfo left null.
                        newMailInfo = top(messages);
                    }
                }
            }
            finally
            {
                // Make sure to quit, disconnect and notify the listener.
                if (connectionEstablished)
                {
                    // QUIT is sent only once USER and PASS have gone out, and its reply is not
                    // read.
                    quit();
                }
                disconnect();
                mListener.onFinishedMailCheck(newMailInfo, result);
            }
        }

        private void user()
        {
            sendData("USER " + getMailAccountInfo().getAccountName());
        }

        private void pass()
        {
            sendData("PASS " + getMailAccountInfo().getAccountPassword(), "PASS *****");
        }

        private void quit()
        {
            sendData("QUIT");
        }

        /**
         * Walks the message numbers from highest to lowest. It skips messages without a usable
         * From/Date or with a date that isFuture rejects. It stops at the first message no newer
         * than the stored newest date, the first outside the time limit, or the first that passes
         * the contact filter. Example: the stored date is 1000 and messages 5, 4 and 3 are dated
         * 1300, 1200 and 900. If 5 and 4 fail the contact filter, the loop breaks at 3, 1300 is
         * stored as the newest date, and null is returned.
         */
        private NewMailInfo top(int[] messages)
        {
            NewMailInfo result = null;
            // -1 means no message newer than the stored date has been seen yet.
            long minGtsTime = -1;

            for (int msgId : messages)
            {
                // TOP msgnum 0 - Fetch headers and 0 lines (no text body)
                ReadResponse response = sendDataAndReadResponse("TOP " + String.valueOf(msgId) + " 0");
                // A failed or timed-out TOP returns null at once, without updating the stored
                // newest date.
                if (response == null || response.mStatus == false)
                {
                    return null;
                }

                // Parse the From and Date headers
                NewMailInfo newMailInfo = parseFetchResponse(response.mLines);

                if (newMailInfo == null)
                {
                    //   Unable to get data information - skip message
                    continue;
                }

                // Check for Future mail
                if (isTooFuture(newMailInfo))
                {
                    //   Received mail from the future
                    continue;
                }

                long currentNewestTime = getMailAccountInfo().getNewestData();

                // Messages are in descending order, so nothing newer follows
                if (newMailInfo.getDate() <= currentNewestTime)
                {
                    break;
                }

                // Only the first message newer than the stored date is recorded, and this happens
                // before the time-limit check. So even a message outside the waiting period moves
                // the stored date forward.
                if (minGtsTime == -1)
                {
                    minGtsTime = newMailInfo.getDate();
                }

                // See if new mail is within waiting period. If not, stop
                if ( isEnableTimeLimit(newMailInfo) == false )
                {
                    break;
                }

                // Filter by contact list if enabled
                if (isPassedContactsFilterAndSetWritingData(mContext, newMailInfo))
                {
                    result = newMailInfo;
                    break;
                }
            }

            MailAccountInfo accountInfo = getMailAccountInfo();
            // The stored date is only ever raised here, never lowered.
            if (minGtsTime != -1 && accountInfo.getNewestData() < minGtsTime)
            {
                //   Remember the newest mail date
                CasioLib.getInstance().getDBHelper().updateNewestDataMailAccount(
                        accountInfo.getAddress(), minGtsTime);
            }

            return result;
        }

        /**
         * The header line is expected to start with "Date:". substring(5) removes exactly those
         * five characters. The date must include the weekday prefix. DateFormat.parse(String)
         * ignores text after the parsed date, such as a "(JST)" suffix. It returns 0 on a parse
         * failure, and parseFetchResponse treats 0 as a missing date.
         */
        private long getDateFromHeader(String header)
        {
            header = header.substring(5).trim();

            // Wed, 04 Mar 2015 14:53:27 +0900 (JST)

            long ret = 0;

            SimpleDateFormat dateTimeFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
            try
            {
                ret = dateTimeFormat.parse(header).getTime();
                Log.d(Log.Tag.MAIL, "getDateFromHeader() date=" + header + ", ret=" + ret);
            }
            catch (ParseException e)
            {
                Log.w(Log.Tag.MAIL, "failed to parse date. date=" + header, e);
            }

            return ret;
        }

        /**
         * Returns null unless it finds both a non-empty From address and a non-zero date.
         */
        private NewMailInfo parseFetchResponse(List<String> lines)
        {
            NewMailInfo newMailInfo = new NewMailInfo();
            String line;
            int size = lines.size();
            for (int lineNum = 0; lineNum < size; lineNum++)
            {
                line = lines.get(lineNum);
                if (line == null)
                {
                    break;
                }

                // A folded From header is joined to the following lines with no separator, keeping
                // their leading spaces. Joining stops at an empty line, ".", a line that looks
                // like a new header, or the last line. Example: "From: Name" followed by "  <a@b>"
                // becomes "From: Name  <a@b>".
                if (line.startsWith(RESPONSE_FROM_STR))
                {
                    // Some emails' "from" header may exceed more than one line.
                    for (int i = lineNum + 1; i < size - 1; i++)
                    {
                        String str = lines.get(i);
                        if (TextUtils.isEmpty(str) || str.equals(".") ||
                                Pattern.compile("^([!-~]+:)").matcher(str).find()) {
                            //  "^([\\x21-\\x7e]+:)" means "[!-~]+:"
                            break;
                        }
                        line += str;
                    }
                    String from = MailUtils.getAddressFromHeader(line.substring(RESPONSE_FROM_STR.length()));
                    newMailInfo.setAddress(from);
                }
                else if (line.startsWith(RESPONSE_DATE_STR))
                {
                    long date = getDateFromHeader(line);
                    newMailInfo.setDate(date);
                }

                // We have found all information we desired from the header.
                if (newMailInfo.getAddress() != null && newMailInfo.getDate() != 0)
                {
                    break;
                }
            }

            if (TextUtils.isEmpty(newMailInfo.getAddress()) || newMailInfo.getDate() == 0)
            {
                return null;
            }

            return newMailInfo;
        }

        /**
         * Returns null when the LIST reply fails. Otherwise it keeps the first token of each
         * listing line that has at least two tokens, then sorts those numbers highest first.
         * Example: "+OK", "+OK 2 messages", "1 120", "2 340" and "." give [2, 1]. With no messages
         * it returns an empty array.
         */
        private int[] list()
        {
            int[] result = null;

            ReadResponse response = sendDataAndReadResponse("LIST");
            if (response == null || response.mStatus == false)
            {
                return result;
            }

            List<Integer> messages = new ArrayList<Integer>();
            for (String line : response.mLines)
            {
                // Exclude unneeded info
                if (line.startsWith(RESPONSE_OK_STR) || line.equals(RESPONSE_PERIOD_STR))
                {
                    continue;
                }
                String[] tokens = MailUtils.split(line);
                int itemCount = tokens.length;
                if (itemCount > 1)
                {
                    int msgNum = MailUtils.toInt(tokens[0]);
                    messages.add(msgNum);
                }
            }

            result = new int[messages.size()];
            int cnt = 0;
            for (int msgNum : messages)
            {
                result[cnt] = msgNum;
                cnt++;
            }
            MailUtils.sortDescendingOrder(result);

            return result;
        }

        private boolean readOneLine()
        {
            Future<ReadResponse> future;
            // Checking mClosed and submitting under the same lock as close() ensures a task is
            // never submitted to an executor that has already been shut down.
            synchronized (mCloseLock)
            {
                if (mClosed)
                {
                    return false;
                }
                future = mReceiveResponseExecutor.submit(
                        new OneLineReadResponseTask(mReader));
            }
            try
            {
                // A timeout, an interruption or a failure inside the read all make this return
                // false.
                return future.get(MailUtils.Const.RESPONSE_TIMEOUT, TimeUnit.MILLISECONDS).mStatus;
            }
            catch (Exception cause)
            {
                Log.w(Log.Tag.MAIL, "catch:" + cause.toString(), cause);
            }
            return false;
        }

        /**
         * Returns null if the send fails, the client is closed, or the reply times out or is
         * interrupted. Otherwise it returns the full multi-line reply, even when its status is
         * false.
         */
        private ReadResponse sendDataAndReadResponse(String arg)
        {
            if (!sendData(arg))
            {
                return null;
            }
            Future<ReadResponse> future;
            synchronized (mCloseLock)
            {
                if (mClosed)
                {
                    return null;
                }
                future = mReceiveResponseExecutor.submit(
                        new ReadResponseTask(mReader));
            }
            try
            {
                return future.get(MailUtils.Const.RESPONSE_TIMEOUT, TimeUnit.MILLISECONDS);
            }
            catch (Exception cause)
            {
                Log.w(Log.Tag.MAIL, "catch:" + cause.toString(), cause);
            }
            return null;
        }
    }

}
