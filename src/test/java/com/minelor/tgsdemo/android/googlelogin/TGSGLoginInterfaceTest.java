package com.minelor.tgsdemo.android.googlelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.t4f.stubs.google.GoogleSignInStandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GoogleSignInStandIn.Client.class)
public class TGSGLoginInterfaceTest {
    private static final String CLIENT = "client-1.apps.googleusercontent.com";
    /**
     * The line recorded for a successful login as ann, in the form "login ok gid email".
     */
    private static final String ANN = "login true 101 ann@example.com";
    private final List<String> results = new ArrayList<>();
    private String data;
    private final TGSGLoginListener listener = new TGSGLoginListener() {
        public void onLoginResult(boolean ok, String gid, String tokenId, String email, String json) {
            results.add("login " + ok + " " + gid + " " + email);
            data = json;
        }
        public void onInitResult(boolean ok, String msg, String gid) {
            results.add("init " + ok + " " + msg);
        }
        public void onLogoutResult(boolean ok, String msg) {
            results.add("logout " + ok);
        }
    };
    private final GoogleSignInStandIn ann = new GoogleSignInStandIn("101", "ann@example.com", "Ann", "Lee", "https://photos.example.com/ann.png");
    private Activity host;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // The cached Google account outlives a single test, so it is cleared before Initialize
        // runs.
        GoogleSignIn.getClient(host, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        TGSGLoginInterface.Initialize(host, CLIENT, listener);
        // Draining the looper delivers the init callback before results is cleared, so it can't
        // leak into a test's assertions.
        idle();
        results.clear();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent loginScreenStarted() {
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(TGSGLoginInterface.GoogleLoginActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    private Activity loginActivity(Intent intent) {
        return Robolectric.buildActivity(TGSGLoginInterface.GoogleLoginActivity.class, intent).setup().get();
    }

    @Test
    public void initializeChecksItsArgumentsAndBuildsTheClient() {
        // Only two lines are expected from these four calls. The null activity and the null
        // listener record nothing, the empty client id reports an error, and the last call reports
        // success.
        TGSGLoginInterface.Initialize(null, CLIENT, listener);
        TGSGLoginInterface.Initialize(host, CLIENT, null);
        TGSGLoginInterface.Initialize(host, "", listener);
        TGSGLoginInterface.Initialize(host, CLIENT, listener);
        assertEquals(Arrays.asList("init false google login Initialize error: AppKey(ClientId) is empty", "init true success"), results);
    }

    @Test
    public void loginFollowsTheCachedAccount() throws Exception {
        // With no cached account, Login(false) opens GoogleLoginActivity, where ann signs in. The
        // second Login(false) then reports ANN from the cached account.
        TGSGLoginInterface.Login(false);
        ann.signIn(loginActivity(loginScreenStarted()));
        TGSGLoginInterface.Login(false);
        assertEquals(Arrays.asList(ANN, ANN), results);
        // Caches ann through signedIn with -60. Login(false) then reports ANN only after the
        // looper drains, because silentUser supplies the silent sign-in result.
        ann.signedIn(host, CLIENT, -60);
        GoogleSignInStandIn.silentUser = ann;
        TGSGLoginInterface.Login(false);
        idle();
        assertEquals(Arrays.asList(ANN, ANN, ANN), results);
        ann.signedIn(host, CLIENT, -60);
        GoogleSignInStandIn.silentUser = null;
        // With silentUser null, the same login clears the cached account and falls back to the
        // sign-in screen. No line is recorded.
        TGSGLoginInterface.Login(false);
        idle();
        assertNull(GoogleSignIn.getLastSignedInAccount(host));
        loginScreenStarted();
        ann.signedIn(host, CLIENT, 3600);
        // Login(true) ignores a cached account that signedIn made with 3600: it signs out and
        // opens the screen. Three results remain, so nothing new was reported.
        TGSGLoginInterface.Login(true);
        idle();
        assertNull(GoogleSignIn.getLastSignedInAccount(host));
        loginScreenStarted();
        assertEquals(3, results.size());
    }

    @Test
    public void switchAccountSignsOutAndOpensTheSignInScreen() throws Exception {
        ann.signedIn(host, CLIENT, 3600);
        TGSGLoginInterface.SwitchAccount();
        idle();
        assertNull(GoogleSignIn.getLastSignedInAccount(host));
        loginScreenStarted();
    }

    @Test
    public void logoutReportsOnlyWhenSignedIn() throws Exception {
        // The first Logout runs while signed out and records nothing. Only the second one, after
        // signedIn, reports "logout true".
        TGSGLoginInterface.Logout();
        idle();
        ann.signedIn(host, CLIENT, 3600);
        TGSGLoginInterface.Logout();
        idle();
        assertEquals(Arrays.asList("logout true"), results);
        assertNull(GoogleSignIn.getLastSignedInAccount(host));
    }

    @Test
    public void signInScreenResultIsReported() throws Exception {
        Activity activity = loginActivity(new Intent(host, TGSGLoginInterface.GoogleLoginActivity.class));
        ann.signIn(activity);
        assertTrue(activity.isFinishing());
        // Putting null into a JSONObject removes the key, so the comparison covers every profile
        // field except tokenId.
        JSONObject json = new JSONObject(data);
        assertEquals("{\"id\":\"101\",\"email\":\"ann@example.com\",\"displayName\":\"Ann Lee\",\"givenName\":\"Ann\",\"familyName\":\"Lee\",\"photoUrl\":\"https:\\/\\/photos.example.com\\/ann.png\"}",
            new JSONObject(data).put("tokenId", null).toString());
        // The second dot-separated part of tokenId is base64url-decoded into JSON claims, and its
        // "aud" must be the client id given to Initialize.
        String claims = new String(Base64.decode(json.getString("tokenId").split("\\.")[1], Base64.URL_SAFE));
        assertEquals(CLIENT, new JSONObject(claims).getString("aud"));
        // The failed sign-in with status 12501 reports an empty gid and email, hence "login false
        // " with two spaces. Its data holds "12501: ".
        GoogleSignInStandIn.fail(loginActivity(new Intent(host, TGSGLoginInterface.GoogleLoginActivity.class)), 12501);
        assertEquals(Arrays.asList(ANN, "login false  "), results);
        assertEquals("12501: ", data);
    }
}
