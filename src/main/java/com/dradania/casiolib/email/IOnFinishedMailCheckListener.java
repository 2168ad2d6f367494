package com.dradania.casiolib.email;

/**
 * Receives the result of a mail check: the newest new mail (null if none) and how the check
 * ended.
 */
public interface IOnFinishedMailCheckListener
{
    void onFinishedMailCheck(NewMailInfo newMailInfo, ResultCode resultCode);
}
