/*
 * Mutable holder for one new mail: the sender, the date as a long, and the text shown on the
 * watch, all null or 0 until set. MailServer compares getDate values to keep the newest mail and
 * sends getDisplayString to the watch.
 */
package com.dradania.casiolib.email;

/**
 * メールサーバーへの問い合わせにより取得された、新着メールの情報を保持 するクラスです。
 */
public class NewMailInfo {
    
    private String mAddress = null;
    private long mDate = 0;
    private String mDisplayString = null;

    /**
     * メールの差出人を取得します。
     * @return メールの差出人  未設定の場合はnullを返します。
     */
    public String getAddress() {
        
        return mAddress;
    }
    
    /**
     * 受信したメールの日時を取得します。
     * @return 受信したメールの日時。未設定の場合は0を返します。
     */
    public long getDate() {
        
        return mDate;
    }
    
    /**
     * G-SHOCKで表示するメールの要約文を取得します。
     * @return G-SHOCKで表示するメールの要約文。未設定の場合はnullを返します。
     */
    public String getDisplayString() {
        
        return mDisplayString;
    }
    
    /**
     * メールの差出人を設定します。
     * @param address メールの差出人
     */
    public void setAddress(String address) {
        
        this.mAddress = address;
    }
    
    /**
     * 受信したメールの日時を設定します。
     * @param date 受信したメールの日時
     */
    public void setDate(long date) {
        
        this.mDate = date;
    }
    
    /**
     * G-SHOCKで表示するメールの要約文を設定します。
     * @param displayText G-SHOCKで表示するメールの要約文
     */
    public void setDisplayString(String displayText) {
        
        this.mDisplayString = displayText;
    }
    
    @Override
    public String toString() {
        
        // Prints all three fields, including unset ones as null or 0; MailServer uses this in its
        // debug log.
        return "[address=" + mAddress
             + ", date=" + mDate
             + ", display-str=" + mDisplayString + "]";
    }
}
