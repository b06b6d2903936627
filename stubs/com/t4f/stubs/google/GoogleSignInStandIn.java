// Stand-in for Google Play services' side of Google sign-in, under Robolectric (see the class comment).
package com.t4f.stubs.google;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.util.DefaultClock;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashSet;

/**
 * Stands in for Google Play services' side of Google sign-in: a Google user who signs in on the
 * sign-in screen (SignInHubActivity's result), an account already signed in (the library's own
 * storage) and Play services' answers to a silent sign-in and a sign-out (Client, a Robolectric
 * shadow). zaa is the library's account factory, zbn its signed-in account store.
 */
public class GoogleSignInStandIn {
    /** The user Play services still has for this app on a silent sign-in; null answers no. */
    public static GoogleSignInStandIn silentUser;

    private final String id, email, givenName, familyName, photoUrl;

    public GoogleSignInStandIn(String id, String email, String givenName, String familyName, String photoUrl) {
        this.id = id;
        this.email = email;
        this.givenName = givenName;
        this.familyName = familyName;
        this.photoUrl = photoUrl;
    }

    /** The account Play services issues for the app's options, valid for validSeconds (negative: expired). */
    GoogleSignInAccount account(GoogleSignInOptions options, long validSeconds) throws Exception {
        long exp = DefaultClock.getInstance().currentTimeMillis() / 1000 + validSeconds;
        String clientId = options.getServerClientId();
        String idToken = null;
        if (options.isIdTokenRequested()) {
            JSONObject claims = new JSONObject().put("iss", "https://accounts.google.com").put("aud", clientId)
                .put("sub", id).put("email", email).put("exp", exp);
            int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
            // Google's real ID tokens are signed JWTs. This one declares alg none and has an empty
            // signature part.
            idToken = Base64.encodeToString("{\"alg\":\"none\"}".getBytes(), flags) + "."
                + Base64.encodeToString(claims.toString().getBytes(), flags) + ".";
        }
        return GoogleSignInAccount.zaa(id, idToken, email, givenName + " " + familyName, givenName, familyName,
            Uri.parse(photoUrl), exp, id, new HashSet<>(options.getScopes()));
    }

    private static void store(Context context, GoogleSignInOptions options, GoogleSignInAccount account) {
        zbn.zba(context).zbc(options, account);
    }

    /** This user is already signed in to the app that asked for clientId's ID token. */
    public void signedIn(Context context, String clientId, long validSeconds) throws Exception {
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail().requestIdToken(clientId).build();
        store(context, options, account(options, validSeconds));
    }

    /** The sign-in screen started by loginActivity: this user picks their account. */
    public void signIn(Activity loginActivity) throws Exception {
        Intent screen = shadowOf(loginActivity).getNextStartedActivity();
        SignInConfiguration config = screen.getBundleExtra("config").getParcelable("config");
        GoogleSignInAccount account = account(config.zba(), 3600);
        store(loginActivity, config.zba(), account);
        Intent data = new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadowOf(loginActivity).receiveResult(screen, Activity.RESULT_OK, data);
    }

    /** The sign-in screen started by loginActivity ends with an error status. */
    public static void fail(Activity loginActivity, int statusCode) {
        Intent screen = shadowOf(loginActivity).getNextStartedActivity();
        Intent data = new Intent().putExtra("googleSignInStatus", new Status(statusCode));
        shadowOf(loginActivity).receiveResult(screen, Activity.RESULT_CANCELED, data);
    }

    /** GoogleSignInClient with Play services answering sign-out and the silent sign-ins the library cannot answer itself. */
    @Implements(GoogleSignInClient.class)
    public static class Client {
        @RealObject GoogleSignInClient client;

        @Implementation
        protected Task<GoogleSignInAccount> silentSignIn() throws Exception {
            Task<GoogleSignInAccount> own = reflector(ClientReflector.class, client).silentSignIn();
            if (own.isComplete()) {
                return own;
            }
            TaskCompletionSource<GoogleSignInAccount> answer = new TaskCompletionSource<>();
            GoogleSignInOptions options = client.getApiOptions();
            GoogleSignInAccount account = silentUser == null ? null : silentUser.account(options, 3600);
            if (account != null) {
                store(client.getApplicationContext(), options, account);
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                if (account != null) {
                    answer.setResult(account);
                } else {
                    answer.setException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
                }
            });
            return answer.getTask();
        }

        @Implementation
        protected Task<Void> signOut() {
            reflector(ClientReflector.class, client).signOut();
            TaskCompletionSource<Void> answer = new TaskCompletionSource<>();
            new Handler(Looper.getMainLooper()).post(() -> answer.setResult(null));
            return answer.getTask();
        }
    }

    @ForType(GoogleSignInClient.class)
    interface ClientReflector {
        @Direct
        Task<GoogleSignInAccount> silentSignIn();

        @Direct
        Task<Void> signOut();
    }
}
