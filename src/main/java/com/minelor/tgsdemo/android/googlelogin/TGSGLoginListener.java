/*
 * Receives the outcomes of Google sign-in setup, login and logout, each with a success flag.
 */
package com.minelor.tgsdemo.android.googlelogin;

public interface TGSGLoginListener {
    void onLoginResult(boolean isSuccess, String gid, String tokenId, String email, String data);

    void onInitResult(boolean isSuccess, String data, String gid);

    void onLogoutResult(boolean isSuccess, String data);
}
