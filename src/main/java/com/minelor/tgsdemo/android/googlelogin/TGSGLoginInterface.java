/*
 * Wraps Google Sign-In behind static methods and reports every result through one
 * TGSGLoginListener. Initialize stores the activity, listener and client ID, and builds a
 * GoogleSignInClient that asks for email, account ID and an ID token. Login, SwitchAccount and
 * Logout all rely on those statics. Login reuses a cached unexpired account, tries silent sign-in
 * when the cached one has expired, and otherwise opens the nested GoogleLoginActivity. That
 * activity launches Google's sign-in screen and turns the returned account into a JSON payload.
 * Each successful sign-in ends in onLoginResult with the ID, ID token, email and JSON string.
 */
package com.minelor.tgsdemo.android.googlelogin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

public class TGSGLoginInterface {
    private static String TAG = "tgsLog:SDKAuthGoogle";
    /**
     * Request code used by GoogleLoginActivity to recognise its own sign-in result in
     * onActivityResult.
     */
    private static int SIGN_IN_REQUEST_CODE = 10086;
    private static String mClientId;
    private static TGSGLoginListener mListener;
    private static Activity mActivity;
    /**
     * Built by Initialize. It stays null until Initialize succeeds, and SwitchAccount and Logout
     * then do nothing.
     */
    private static GoogleSignInClient mGoogleSignInClient;

    // 登录管理初始化
    public static void Initialize(Activity activity, String loginId, TGSGLoginListener callback) {
        Log.d(TAG, "Native Initialize");
        // 判断activity是否为空
        if(activity == null) {
            // No listener is stored yet, so this failure is only logged and never reported.
            Log.e(TAG, "Initialize: error activity is empty");
            return;
        }
        // The activity is kept even if the callback check below fails.
        mActivity = activity;

        // 判断callback是否为空
        if (callback == null) {
            Log.e(TAG, "Initialize: error listener is empty");
            return;
        }
        mListener = callback;

        // 判断AppKey是否为空
        if (TextUtils.isEmpty(loginId)) {
            // Only from here on is the listener known, so failures are reported through
            // onInitResult.
            Log.e(TAG, "Initialize: error AppKey(ClientId) is empty");
            mListener.onInitResult(false, "google login Initialize error: AppKey(ClientId) is empty", "");
            return;
        }
        mClientId = loginId;

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        try {
            // Passing the client ID to requestIdToken makes the returned accounts carry an ID
            // token for that client, which later becomes tokenId.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestId()
                .requestIdToken(mClientId)
                .build();
            // Build a GoogleSignInClient with the options specified by gso.
            mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
            mListener.onInitResult(true, "success", "");
        } catch (Exception e) {
            // Any failure while building the options or the client is reported as an init failure
            // carrying the exception message.
            mListener.onInitResult(false, e.getMessage(), "");
        }
    }

    // 切换账号
    public static void SwitchAccount() {
        // SwitchAccount signs out and then reopens the sign-in screen so another account can be
        // picked. It sends no callback of its own; the result arrives through GoogleLoginActivity.
        try {
            Log.d(TAG, "Native SwitchAccount");
            if (mGoogleSignInClient != null) {
                Log.d(TAG, "Native signOut and reLogin");
                // The sign-in activity starts only once sign-out has completed, so the cached
                // account is already cleared.
                mGoogleSignInClient.signOut().addOnCompleteListener(task -> {
                    Intent intent = new Intent(mActivity, GoogleLoginActivity.class);
                    mActivity.startActivity(intent);
                });
            }
        }catch (Exception e) {
            Log.d(TAG, "Native SwitchAccount e:" + e.getMessage());
        }
    }

    // 登录
    public static void Login(boolean forceReLogin) {
        try {
            Log.d(TAG, "Native Login");
            // 判断是否已初始化
            if (mActivity == null || mListener == null) {
                Log.e("SDKAuthGoogle", "Login: do not Init!");
                return;
            }
            // The cached account is read without any network call. A null value means no one is
            // signed in on this device for the app.
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mActivity);
            // With no cached account, interactive sign-in is the only path.
            if (account == null) {
                Log.d(TAG, "Native Login...if");
                Intent intent = new Intent(mActivity, GoogleLoginActivity.class);
                mActivity.startActivity(intent);
                return;
            }

            // When forceReLogin is true, any cached account is discarded and the user picks one
            // again. If the client was never built, nothing happens.
            if (forceReLogin) {
                if (mGoogleSignInClient != null) {
                    mGoogleSignInClient.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            Intent intent = new Intent(mActivity, GoogleLoginActivity.class);
                            mActivity.startActivity(intent);
                        }
                    });
                }
            } else {
                // 检查上次登录的账号是否过期
                boolean hasExpired = account.isExpired();
                if (!hasExpired) {
                    // 验证未过期
                    ParseGoogleLoginAccount(account);
                    Log.d(TAG, "Native Login end");
                } else {
                    Log.d(TAG, "the last login account has expired");
                    // 验证过期需要先静默登录再重新拉起登录页面
                    GoogleSilentSignIn(new TGSGLoginListener() {
                        @Override
                        public void onLoginResult(boolean isSuccess, String gid, String tokenId, String email, String data) {
                            // On silent failure the user is signed out and sent to interactive
                            // sign-in. The failure itself is not forwarded to mListener.
                            if (!isSuccess) {
                                // 静默登录失败则执行注销Google登录流程，重新拉起Google登录页面
                                if (mActivity != null) {
                                    // The sign-out and the activity start are posted to the UI
                                    // thread of the stored activity.
                                    mActivity.runOnUiThread(() -> {
                                        mGoogleSignInClient.signOut().addOnCompleteListener(task -> {
                                            Intent intent = new Intent(mActivity, GoogleLoginActivity.class);
                                            mActivity.startActivity(intent);
                                        });
                                    });
                                }
                            }
                        }

                        // Neither the init nor the logout callback is used on this internal
                        // listener.
                        @Override
                        public void onInitResult(boolean isSuccess, String data, String gid) {

                        }

                        @Override
                        public void onLogoutResult(boolean isSuccess, String data) {

                        }
                    });
                }
            }
        }catch (Exception e) {
            Log.d(TAG, "Native Login e:" + e.getMessage());
        }
    }

    // Google静默登录接口
    private static void GoogleSilentSignIn(TGSGLoginListener listener) {
        // silentSignIn may already be complete when it returns, for example when a valid token is
        // cached. It is checked first so the result can be reported without waiting.
        Task<GoogleSignInAccount> task = mGoogleSignInClient.silentSignIn();
        if (task.isSuccessful()) {
            // There's immediate result available.
            Log.d(TAG, "There's immediate result available");
            GoogleSignInAccount signInAccount = task.getResult();
            ParseGoogleLoginAccount(signInAccount);
        } else {
            // There's no immediate result ready, waits for the async callback.
            task.addOnCompleteListener(task1 -> {
                try {
                    Log.d(TAG, "There's no immediate result ready");
                    // getResult throws ApiException when silent sign-in failed. The completion
                    // listener also runs for a task that has already failed.
                    GoogleSignInAccount signInAccount = task1.getResult(ApiException.class);
                    ParseGoogleLoginAccount(signInAccount);
                } catch (ApiException apiException) {
                    Log.d(TAG, "GoogleSilentSignIn apiException.getStatusCode() = " + apiException.getStatusCode() + ", message = " + apiException.getMessage());
                    if (listener != null) {
                        try {
                            // The failure payload is a JSON string of the form {"code": status
                            // code, "message": text}, delivered only to the listener passed in.
                            JSONObject object = new JSONObject();
                            object.put("code", apiException.getStatusCode());
                            object.put("message", apiException.getMessage());
                            listener.onLoginResult(false, "", "", "", object.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // If building the JSON fails, a fixed "json exception" string is sent
                            // instead.
                            listener.onLoginResult(false, "", "", "", "json exception");
                        }
                    }
                }
            });
        }
    }

    // 解析登录账号
    private static void ParseGoogleLoginAccount(GoogleSignInAccount account) {
        // ParseGoogleLoginAccount builds the success payload from an account. gid, tokenId and
        // email are also passed as separate arguments.
        try {
            String gid = account.getId();
            String tokenId = account.getIdToken();
            String email = account.getEmail();
            JSONObject googleJson = new JSONObject();
            // Each optional field is added only when non-null, so a missing value leaves its key
            // absent rather than null. For example, an account without a photo produces JSON with
            // no "photoUrl" key.
            if (account.getId() != null) {
                googleJson.put("id", account.getId());
            }
            if (account.getIdToken() != null) {
                googleJson.put("tokenId", account.getIdToken());
            }
            if (account.getEmail() != null) {
                googleJson.put("email", account.getEmail());
            }
            if (account.getDisplayName() != null) {
                googleJson.put("displayName", account.getDisplayName());
            }
            if (account.getGivenName() != null) {
                googleJson.put("givenName", account.getGivenName());
            }
            if (account.getFamilyName() != null) {
                googleJson.put("familyName", account.getFamilyName());
            }
            if (account.getPhotoUrl() != null) {
                // The photo Uri is stored as its string form.
                googleJson.put("photoUrl", account.getPhotoUrl().toString());
            }
            if (account.getServerAuthCode() != null) {
                googleJson.put("serverAuthCode", account.getServerAuthCode());
            }
            String googleAccount = googleJson.toString();
            if (mListener != null) {
                mListener.onLoginResult(true, gid, tokenId, email, googleAccount);
            }
        } catch (Exception e) {
            // Any exception while reading the account or building the JSON is reported as a failed
            // login carrying the exception message.
            if (mListener != null) {
                mListener.onLoginResult(false, "", "", "", e.getMessage());
            }
        }
    }

    // 注销
    public static void Logout() {
        Log.d(TAG, "Native Logout");
        try {
            // Logout sends no callback unless a client exists and an account is currently signed
            // in.
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mActivity);
            // 仅在已登录时执行注销
            if (mGoogleSignInClient != null && account != null) {
                Log.d(TAG, "Native Logout...signOut");
                // 注销Google账号
                mGoogleSignInClient.signOut().addOnCompleteListener(mActivity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (mListener != null) {
                            // Success is sent once the sign-out task completes; the task's own
                            // result is not examined.
                            mListener.onLogoutResult(true, "");
                        }
                    }
                });
            }
        }catch (Exception e) {
            Log.d(TAG, "Native Logout e:" + e.getMessage());
        }
    }

    // Google登录Activity
    public static class GoogleLoginActivity extends Activity {
        /**
         * Trampoline activity: onCreate launches Google's sign-in intent, onActivityResult reports
         * the outcome, and then the activity finishes.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                Log.d(TAG, "GoogleLoginResult onCreate");
                // An empty client ID is reported through onInitResult rather than onLoginResult.
                if (TextUtils.isEmpty(mClientId)) {
                    if (mListener != null) {
                        mListener.onInitResult(false, "google login result error: AppKey(ClientId) is empty", "");
                    }
                    Log.d(TAG, "google login result error: AppKey(ClientId) is empty, return");
                    return;
                }

                // 显示Google服务UI
                Intent intent = mGoogleSignInClient.getSignInIntent();
                // The result comes back to onActivityResult under SIGN_IN_REQUEST_CODE.
                startActivityForResult(intent, SIGN_IN_REQUEST_CODE);
            } catch (Exception e) {
                // Exceptions raised while opening the sign-in screen are only logged.
                Log.d(TAG, "GoogleLoginResult onCreate ex:" + e.getMessage());
            }
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Only results with this activity's own request code are parsed. finish below runs for
            // every result.
            if (requestCode == SIGN_IN_REQUEST_CODE) {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                try {
                    // getResult throws ApiException when sign-in was cancelled or failed, and this
                    // is reported in the catch below.
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    if (account != null) {
                        Log.d(TAG, "onActivityResult...success");
                        String gid = account.getId();
                        String tokenId = account.getIdToken();
                        String email = account.getEmail();
                        // Builds the same optional-field JSON as ParseGoogleLoginAccount, omitting
                        // null values.
                        JSONObject googleJson = new JSONObject();
                        if (account.getId() != null) {
                            googleJson.put("id", account.getId());
                        }
                        if (account.getIdToken() != null) {
                            googleJson.put("tokenId", account.getIdToken());
                        }
                        if (account.getEmail() != null) {
                            googleJson.put("email", account.getEmail());
                        }
                        if (account.getDisplayName() != null) {
                            googleJson.put("displayName", account.getDisplayName());
                        }
                        if (account.getGivenName() != null) {
                            googleJson.put("givenName", account.getGivenName());
                        }
                        if (account.getFamilyName() != null) {
                            googleJson.put("familyName", account.getFamilyName());
                        }
                        if (account.getPhotoUrl() != null) {
                            googleJson.put("photoUrl", account.getPhotoUrl().toString());
                        }
                        if (account.getServerAuthCode() != null) {
                            googleJson.put("serverAuthCode", account.getServerAuthCode());
                        }

                        String googleAccount = googleJson.toString();
                        if (mListener != null) {
                            mListener.onLoginResult(true, gid, tokenId, email, googleAccount);
                        }
                    } else {
                        Log.d(TAG, "onActivityResult...else account is null error");
                        if (mListener != null) {
                            mListener.onLoginResult(false, "", "", "", "account is null!");
                        }
                    }
                } catch (ApiException apiException) {
                    Log.d(TAG, "onActivityResult...ApiException:" + apiException.getMessage());
                    if (mListener != null) {
                        // On failure the listener receives empty ID, token and email, with the
                        // exception message as data.
                        mListener.onLoginResult(false, "", "", "", apiException.getMessage());
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "onActivityResult...JSONException:" + e.getMessage());
                    if (mListener != null) {
                        mListener.onLoginResult(false, "", "", "", e.getMessage());
                    }
                } catch (Exception e) {
                    Log.d(TAG, "onActivityResult...Exception:" + e.getMessage());
                    if (mListener != null) {
                        mListener.onLoginResult(false, "", "", "", e.getMessage());
                    }
                }
            }
            // Finishing after every result closes the trampoline and returns to the caller's
            // activity.
            finish();
        }
    }
}
