/*
 * Failure comes with an error code and a message; onUserIdAssigned takes no arguments.
 */
package com.garlavel.pay.handler;

/**
 * Adds the login failure and the assigned channel user id to IFLoginSuccessListener.
 */
public interface IFLoginListener extends IFLoginSuccessListener {
    public void onLoginFailure(int errorCode, String errorMsg);
    public void onUserIdAssigned();
}
