/*
 * Receives the outcome of Twitter initialization and of login.
 */
package com.minelor.tgs.login.twitter;

public interface TGSTwitterLoginListener {
    void onInitResult(boolean isSuccess, String msg, String data);

    void onLoginResult(boolean isSuccess, String msg, String data);
}
