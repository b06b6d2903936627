/*
 * Runs a Robolectric test that plays a whole Twitter login. It starts an empty activity as the
 * game and registers a client secret with TwitterSignInStandIn. It then initializes
 * TGSTwitterLoginManager with a listener that prints both results, calls Login, and has the player
 * allow access.
 */
package com.minelor.tgs.login.twitter;

import android.app.Activity;

import com.t4f.stubs.twitter.TwitterSignInStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The game logs the player in with Twitter; the player allows access. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TwitterSignInStandIn.TokenEndpoint.class)
public class TwitterLoginExample {

    @Test
    public void play() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        TwitterSignInStandIn twitter = new TwitterSignInStandIn(30000);
        // The secret is keyed by the same client id and holds the same secret that Initialize
        // receives just below.
        twitter.secrets.put("client-id", "client-secret");
        TGSTwitterLoginManager.Initialize(game, "client-id", "tgs://callback", "client-secret", new TGSTwitterLoginListener() {
            public void onInitResult(boolean isSuccess, String msg, String data) {
                System.out.println("init: " + isSuccess + " " + msg);
            }

            public void onLoginResult(boolean isSuccess, String msg, String data) {
                System.out.println("login: " + isSuccess + " " + msg + " token=" + data);
            }
        });
        TGSTwitterLoginManager.Login();
        // The answer comes after Login has been called, so there is a login for it to answer.
        twitter.answer(true);
    }
}
