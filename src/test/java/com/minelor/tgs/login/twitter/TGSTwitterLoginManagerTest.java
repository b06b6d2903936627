package com.minelor.tgs.login.twitter;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.t4f.stubs.twitter.TwitterSignInStandIn;

import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.AuthorizationRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TwitterSignInStandIn.TokenEndpoint.class)
public class TGSTwitterLoginManagerTest {
    private final Activity game = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> results = new ArrayList<>();
    private String token;
    private final TGSTwitterLoginListener listener = new TGSTwitterLoginListener() {
        public void onInitResult(boolean isSuccess, String msg, String data) {
            results.add(isSuccess + " " + msg);
        }

        public void onLoginResult(boolean isSuccess, String msg, String data) {
            results.add(isSuccess + " " + msg);
            token = data;
        }
    };

    /**
     * The helper takes the secret before the redirect, but passes them to Initialize in the
     * manager's own order: id, redirect, secret.
     */
    private void init(Activity activity, String appId, String appSecret, String redirect) {
        TGSTwitterLoginManager.Initialize(activity, appId, redirect, appSecret, listener);
    }

    @Test
    public void initializeChecksItsArguments() {
        // The first four calls each break one check and report its error. The fifth call is valid
        // and reports "true success". The expected list has only five entries, so the call with a
        // null listener adds nothing to it.
        init(null, "client", "secret", "tgs://callback");
        init(game, "", "secret", "tgs://callback");
        init(game, "client", null, "tgs://callback");
        init(game, "client", "secret", "");
        init(game, "client", "secret", "tgs://callback");
        TGSTwitterLoginManager.Initialize(game, "client", "tgs://callback", "secret", null);
        String error = "false twitter login Initialize error: ";
        assertEquals(asList(error + "activity is null", error + "AppId (ClientId) is empty",
                error + "AppKey (clientSecret) is empty", error + "redirectUrl is empty", "true success"), results);
    }

    @Test
    public void loginStartsAuthorizationAtTwitter() throws Exception {
        new TwitterSignInStandIn(30000);
        init(game, "client", "secret", "tgs://callback");
        TGSTwitterLoginManager.Login();
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(AuthorizationManagementActivity.class.getName(), started.getComponent().getClassName());
        // The authorization request reaches AuthorizationManagementActivity as JSON in the
        // "authRequest" extra, so it is rebuilt here to check its endpoints, client id, redirect,
        // scope and response type.
        AuthorizationRequest request = AuthorizationRequest.jsonDeserialize(started.getStringExtra("authRequest"));
        assertEquals("https://twitter.com/i/oauth2/authorize", request.configuration.authorizationEndpoint.toString());
        assertEquals("https://api.twitter.com/2/oauth2/token", request.configuration.tokenEndpoint.toString());
        assertEquals(asList("client", "tgs://callback", "tweet.read users.read", "code"),
                asList(request.clientId, request.redirectUri.toString(), request.scope, request.responseType));
    }

    @Test
    public void redirectExchangesTheCodeForAToken() throws Exception {
        TwitterSignInStandIn twitter = new TwitterSignInStandIn(30000);
        twitter.secrets.put("client", "secret");
        init(game, "client", "secret", "tgs://callback");
        TGSTwitterLoginManager.Login();
        twitter.answer(true);
        assertEquals(asList("true success", "true Twitter Login Success."), results);
        // tokens maps each issued token to its client id, so this shows the token handed to
        // onLoginResult was issued for "client".
        assertEquals("client", twitter.tokens.get(token));
    }

    @Test
    public void loginFailsOnAnErrorOrARefusedCode() throws Exception {
        TwitterSignInStandIn twitter = new TwitterSignInStandIn(0);
        twitter.secrets.put("client", "secret");
        init(game, "client", "secret", "tgs://callback");
        TGSTwitterLoginManager.Login();
        // The first answer(false) is reported as "Access denied.". The second Login answers true,
        // but the code is refused, so both logins fail and no token is ever issued.
        twitter.answer(false);
        TGSTwitterLoginManager.Login();
        twitter.answer(true);
        String failed = "false Twitter Login Failed.error is:";
        assertEquals(asList("true success", failed + "Access denied.",
                failed + "Unknown or expired code."), results);
        assertTrue(twitter.tokens.isEmpty());
    }
}
