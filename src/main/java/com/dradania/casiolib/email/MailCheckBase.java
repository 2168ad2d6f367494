package com.dradania.casiolib.email;

import android.content.Context;

import com.dradania.casiolib.application.MailAccountInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * One check of one mail account: the connection to the account's server (SSL when the account
 * says so), the line protocol, and the rules that decide which mail is worth an alert.
 */
public abstract class MailCheckBase
{
    private static final int MAX_DISPLAY_NAME_LENGTH = 18;

    private final String mTag;
    private final CasioLibUtil.DeviceType mDeviceType;
    private final MailAccountInfo mMailAccountInfo;
    private final boolean mEnableContactsFilter;
    private final long mTargetTime;
    private final boolean mTriggerFromWatch;
    /** Corrected time when the check was set up; the polling interval is mTargetTime minus this. */
    private final long mCheckTime;

    private Socket mSocket;
    protected BufferedReader mReader;
    private BufferedWriter mWriter;

    /**
     * @param targetTime corrected time of the next polling check [ms]
     * @param triggerFromWatch the watch asked for this check
     */
    protected MailCheckBase(
            String tag,
            CasioLibUtil.DeviceType deviceType,
            MailAccountInfo info,
            boolean enableContactsFilter,
            long targetTime,
            boolean triggerFromWatch)
    {
        mTag = tag;
        mDeviceType = deviceType;
        mMailAccountInfo = info;
        mEnableContactsFilter = enableContactsFilter;
        mTargetTime = targetTime;
        mTriggerFromWatch = triggerFromWatch;
        mCheckTime = TimeCorrectInfo.getInstance().currentTimeMillis();
    }

    public MailAccountInfo getMailAccountInfo()
    {
        return mMailAccountInfo;
    }

    protected boolean connect()
    {
        Log.d(Log.Tag.MAIL, mTag + " connect " + mMailAccountInfo.getServerName() + ":"
                + mMailAccountInfo.getServerPort() + " ssl=" + mMailAccountInfo.getUseSSL());
        try
        {
            mSocket = mMailAccountInfo.getUseSSL() ? SSLSocketFactory.getDefault().createSocket() : new Socket();
            mSocket.connect(new InetSocketAddress(mMailAccountInfo.getServerName(), mMailAccountInfo.getServerPort()),
                    MailUtils.Const.RESPONSE_TIMEOUT);
            mSocket.setSoTimeout(MailUtils.Const.RESPONSE_TIMEOUT);
            if (mSocket instanceof SSLSocket)
            {
                ((SSLSocket) mSocket).startHandshake();
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(
                        mMailAccountInfo.getServerName(), ((SSLSocket) mSocket).getSession()))
                {
                    throw new SSLPeerUnverifiedException("certificate does not match " + mMailAccountInfo.getServerName());
                }
            }
            mReader = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), StandardCharsets.US_ASCII));
            mWriter = new BufferedWriter(new OutputStreamWriter(mSocket.getOutputStream(), StandardCharsets.US_ASCII));
            return true;
        }
        catch (IOException e)
        {
            Log.w(Log.Tag.MAIL, "catch:" + e.toString(), e);
            disconnect();
            return false;
        }
    }

    protected void disconnect()
    {
        if (mSocket != null)
        {
            try
            {
                mSocket.close();
            }
            catch (IOException e)
            {
                Log.w(Log.Tag.MAIL, "catch:" + e.toString(), e);
            }
            mSocket = null;
        }
    }

    protected boolean sendData(String data)
    {
        return sendData(data, data);
    }

    /**
     * Sends one command line; logText is what the log shows instead (e.g. without a password).
     */
    protected boolean sendData(String data, String logText)
    {
        Log.d(Log.Tag.MAIL, mTag + " send --> [" + logText + "]");
        if (mWriter == null)
        {
            return false;
        }
        try
        {
            mWriter.write(data + MailUtils.Const.CRLF);
            mWriter.flush();
            return true;
        }
        catch (IOException e)
        {
            Log.w(Log.Tag.MAIL, "catch:" + e.toString(), e);
            return false;
        }
    }

    /**
     * A mail dated after the next polling check has a wrong date.
     */
    protected boolean isTooFuture(NewMailInfo newMailInfo)
    {
        return newMailInfo.getDate() > mTargetTime;
    }

    /**
     * A polling check alerts only mail from the last polling interval; a check the watch asked
     * for has no limit.
     */
    protected boolean isEnableTimeLimit(NewMailInfo newMailInfo)
    {
        if (mTriggerFromWatch)
        {
            return true;
        }
        return newMailInfo.getDate() >= mCheckTime - (mTargetTime - mCheckTime);
    }

    /**
     * Looks the sender up in the contacts and sets the text the watch shows: the contact's name,
     * else the address. With the contacts filter on, a sender not in the contacts fails.
     */
    protected boolean isPassedContactsFilterAndSetWritingData(Context context, NewMailInfo newMailInfo)
    {
        final long contactId = CasioLibUtil.getContactIdFromAddress(context, newMailInfo.getAddress());
        String displayString = null;
        if (contactId >= 0)
        {
            displayString = CasioLibUtil.getDisplayStringFromContactId(context, contactId, MAX_DISPLAY_NAME_LENGTH, mDeviceType);
        }
        else if (mEnableContactsFilter)
        {
            Log.d(Log.Tag.MAIL, mTag + " not in contacts: " + newMailInfo.getAddress());
            return false;
        }
        if (displayString == null)
        {
            displayString = CasioLibUtil.convertToDisplayString(newMailInfo.getAddress(), mDeviceType);
        }
        newMailInfo.setDisplayString(displayString);
        return true;
    }
}
