package com.dradania.casiolib.email;

/**
 * The outcome of one mail check.
 */
public enum ResultCode
{
    SUCCESS,
    NOT_RESPONDING_SERVER,
    INCORRECT_ACCOUNT,
    UNKNOWN_ERR,
    DISABLE_ALERT,
    BEFORE_RUNNING,
}
