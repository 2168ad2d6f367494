/*
 * A fixed set of NTP pool host names, each with a display label returned by toString and an
 * enabled flag. All four constants use the two-argument constructor, so every one of them is
 * enabled.
 */
package com.dradania.casiolib.gts;

public enum NtpServer
{
    GLOBAL0("Global0", "0.pool.ntp.org"),
    GLOBAL1("Global1", "1.pool.ntp.org"),
    GLOBAL2("Global2", "2.pool.ntp.org"),
    GLOBAL3("Global3", "3.pool.ntp.org"),;

    private final String mUrl;
    private final boolean mIsEnable;
    private final String mString;

    private NtpServer(String string, String url)
    {
        this(string, url, true);
    }

    /**
     * The enabled flag is fixed when the constant is created and cannot change afterwards.
     */
    private NtpServer(String string, String url, boolean enable)
    {
        mString = string;
        mUrl = url;
        mIsEnable = enable;
    }

    public String getUrl()
    {
        return mUrl;
    }

    public boolean isEnable()
    {
        return mIsEnable;
    }

    @Override
    public String toString()
    {
        return mString;
    }
}
