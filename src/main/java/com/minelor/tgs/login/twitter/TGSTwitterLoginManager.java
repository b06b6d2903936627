/*
 * Runs a Twitter OAuth 2.0 authorization-code login through AppAuth, keeping all state in static
 * fields. Initialize stores the activity, listener, client credentials and redirect URI, and
 * reports the outcome through the listener's onInitResult. Login depends on those stored fields.
 * It builds a request against Twitter's authorize and token endpoints and launches it with
 * PendingIntents aimed at the nested receiver activity. That activity reads the response or error
 * from its intent, exchanges the code for a token using the shared authService and the client
 * secret, and reports the access token or error text through onLoginResult.
 */
package com.minelor.tgs.login.twitter;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ClientSecretBasic;
import net.openid.appauth.RedirectUriReceiverActivity;

public class TGSTwitterLoginManager {
    private static String TAG = "TGSTwitterLogin";

    private static int TwitterAuth = 10087;
    public static Activity mActivity;
    /**
     * Created by Login and read by the redirect activity for the token exchange, so Login must
     * have run in this process before a redirect arrives.
     */
    private static AuthorizationService authService;
    private static TGSTwitterLoginListener mListener;
    /**
     * These defaults are overwritten by Initialize only when its corresponding check passes.
     */
    private static String clientId = "YOUR_TWITTER_CLIENT_ID";
    private static String clientSecret = "YOUR_TWITTER_CLIENT_SECRET";
    private static String redirectUrl = "tgs://";

    // 登录管理初始化
    public static void Initialize(Activity activity, String appId, String loginId, String appSecret, TGSTwitterLoginListener listener) {
        Log.d(TAG,  "Native Initialize");
        // The listener is stored before any check so that the failure callbacks below can reach
        // it. If it is null, ExecuteInitCallback simply returns and nothing is reported.
        mListener = listener;

        // 判断activity是否为空
        if(activity == null) {
            Log.d(TAG, "Initialize: error activity is empty");
            ExecuteInitCallback(false, "twitter login Initialize error: activity is null", "");
            return;
        }
        // mActivity is kept from here on, even if a later check fails.
        mActivity = activity;

        // 判断callback是否为空
        if(listener == null) {
            Log.d(TAG, "Initialize: error listener is empty");
            ExecuteInitCallback(false, "twitter login Initialize error: listener is null", "");
            return;
        }
        
        // 判断AppId是否为空
        if(TextUtils.isEmpty(appId)) {
            Log.d(TAG, "Initialize: error AppId (ClientId) is empty");
            ExecuteInitCallback(false, "twitter login Initialize error: AppId (ClientId) is empty", "");
            return;
        }
        // Each field is assigned right after its own check, so an early failure leaves later
        // fields unchanged. For example, a valid appId with an empty appSecret updates clientId
        // but keeps the previous clientSecret.
        clientId = appId;

        // 判断AppKey是否为空
        if(TextUtils.isEmpty(appSecret)) {
            Log.d(TAG, "Initialize: error AppKey (clientSecret) is empty");
            ExecuteInitCallback(false, "twitter login Initialize error: AppKey (clientSecret) is empty", "");
            return;
        }
        clientSecret = appSecret;

        // loginId is the value Login later passes to Uri.parse as the redirect URI.
        if(TextUtils.isEmpty(loginId)) {
            Log.d(TAG, "Initialize: error redirectUrl is empty");
            ExecuteInitCallback(false, "twitter login Initialize error: redirectUrl is empty", "");
            return;
        }
        redirectUrl = loginId;

        ExecuteInitCallback(true, "success", "");
    }
    
    // Twitter登录
    public static void Login() {
        Log.d(TAG, "Twitter Login Start.");
        // 构建Twitter授权请求
        AuthorizationServiceConfiguration serviceConfig =
                new AuthorizationServiceConfiguration(
                        Uri.parse("https://twitter.com/i/oauth2/authorize"),
                        Uri.parse("https://api.twitter.com/2/oauth2/token"));
        
        // Response type "code" selects the authorization-code flow. AppAuth's builder adds a PKCE
        // code verifier by default, which createTokenExchangeRequest later carries into the token
        // request.
        AuthorizationRequest request =
        new AuthorizationRequest.Builder(
                serviceConfig,
                clientId,
                "code",
                Uri.parse(redirectUrl)
        )
        .setScope("tweet.read users.read")
        .build();

        // Recreated on each call; the redirect activity reads this static field to exchange the
        // code, so a second Login disposes and replaces the service the first flow would use.
        if (authService != null) {
            authService.dispose();
        }
        authService = new AuthorizationService(mActivity);
        // 启动 Auth2.0授权流程
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12 (S) a PendingIntent must declare its mutability, and FLAG_MUTABLE
            // lets AppAuth attach the result extras. Both the completion and the cancellation
            // intents target the receiver activity, so it handles either outcome.
            authService.performAuthorizationRequest(
                    request,
                    PendingIntent.getActivity(mActivity, 0, new Intent(mActivity, TwitterRedirectUriReceiverActivity.class), PendingIntent.FLAG_MUTABLE),
                    PendingIntent.getActivity(mActivity, 0, new Intent(mActivity, TwitterRedirectUriReceiverActivity.class), PendingIntent.FLAG_MUTABLE)
            );
        } else {
            // Below Android 12 the same two intents are built with FLAG_ONE_SHOT instead.
            authService.performAuthorizationRequest(request,
                    PendingIntent.getActivity(mActivity, 0, new Intent(mActivity, TwitterRedirectUriReceiverActivity.class), PendingIntent.FLAG_ONE_SHOT),
                    PendingIntent.getActivity(mActivity, 0, new Intent(mActivity, TwitterRedirectUriReceiverActivity.class), PendingIntent.FLAG_ONE_SHOT)
            );
            }
    }

    // 执行登录回调
    public static void ExecuteLoginCallback(boolean isSuccess, String msg, String data) {
        // Without a listener the result is dropped silently. This also holds when Initialize was
        // given a null listener.
        if(mListener == null) {
            return;
        }
        mListener.onLoginResult(isSuccess, msg, data);
    }

    // 执行初始化回调
    public static void ExecuteInitCallback(boolean isSuccess, String msg, String data) {
        if(mListener == null) {
            return;
        }
        mListener.onInitResult(isSuccess, msg, data);
    }

    // Twitter接收重定向 Activity
    public static class TwitterRedirectUriReceiverActivity extends RedirectUriReceiverActivity {
        /**
         * Receives the redirect that carries the authorization result, then starts the
         * code-for-token exchange.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Both objects are parsed from the same intent; at most one is expected to be present.
            AuthorizationResponse resp = AuthorizationResponse.fromIntent(getIntent());
            AuthorizationException ex = AuthorizationException.fromIntent(getIntent());

            // With neither a response nor an error the activity returns without notifying the
            // listener.
            if (ex == null && resp == null) {
                return;
            }
            if (resp != null)
            {
                // The code is exchanged using the authService created by Login and HTTP Basic
                // client authentication with the stored clientSecret.
                Log.d(TAG, "Twitter Redirect Success.");
                
                // 用授权码换取访问令牌
                authService.performTokenRequest(
                        resp.createTokenExchangeRequest(), new ClientSecretBasic(clientSecret), (resp1, ex1) -> {
                            // A null resp1 means the exchange failed, and ex1 carries the error
                            // description.
                            if (null != resp1) {
                                // exchange succeeded
                                Log.d(TAG, "Twitter Login Success.");
                                // Only the access token is forwarded as data; any other fields of
                                // the token response are not passed on.
                                ExecuteLoginCallback(true, "Twitter Login Success.", resp1.accessToken);
                            } else {
                                // authorization failed, check ex for more details
                                Log.d(TAG, "Twitter Login Failed.error is:" + ex1.errorDescription);
                                ExecuteLoginCallback(false, "Twitter Login Failed.error is:" + ex1.errorDescription, "");
                            }
                        });
            }
            else
            {
                // ex is non-null here, because the case where both are null returned earlier.
                Log.d(TAG, "Twitter Login Failed.error is:" + ex.errorDescription);
                ExecuteLoginCallback(false, "Twitter Login Failed.error is:" + ex.errorDescription, "");
            }
        }
    }
}
