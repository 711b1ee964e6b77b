/*
 * Single no-argument callback, fired when a login has succeeded.
 */
package com.garlavel.pay.handler;

public interface IFLoginSuccessListener {
    public void onLoginSuccess();
}
