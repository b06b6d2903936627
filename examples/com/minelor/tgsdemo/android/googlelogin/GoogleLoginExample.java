/*
 * Runs a Robolectric test of a Google login and logout through TGSGLoginInterface. It initializes
 * the interface on an empty activity with a listener that prints each of its three callbacks, then
 * calls Login. It builds GoogleLoginActivity from the intent the game activity started, signs a
 * player in on it and logs out. GoogleSignInStandIn.Client is installed as a shadow for the whole
 * test.
 */
package com.minelor.tgsdemo.android.googlelogin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.t4f.stubs.google.GoogleSignInStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GoogleSignInStandIn.Client.class)
public class GoogleLoginExample {
    @Test
    public void play() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        TGSGLoginInterface.Initialize(game, "1234-example.apps.googleusercontent.com", new TGSGLoginListener() {
            public void onLoginResult(boolean isSuccess, String gid, String tokenId, String email, String data) {
                System.out.println("onLoginResult " + isSuccess + " gid=" + gid + " email=" + email + " data=" + data);
            }
            public void onInitResult(boolean isSuccess, String data, String gid) {
                System.out.println("onInitResult " + isSuccess + " " + data);
            }
            public void onLogoutResult(boolean isSuccess, String data) {
                System.out.println("onLogoutResult " + isSuccess);
            }
        });
        TGSGLoginInterface.Login(false);
        // Android opens the login activity the SDK started; the player signs in on Google's screen.
        Activity login = Robolectric.buildActivity(TGSGLoginInterface.GoogleLoginActivity.class,
            shadowOf(game).getNextStartedActivity()).setup().get();
        // Signs in on the activity built just above, so this must come after Login has started
        // that activity.
        new GoogleSignInStandIn("118000", "player@example.com", "Pat", "Player", "https://photos.example.com/pat.png").signIn(login);
        TGSGLoginInterface.Logout();
        // Runs the work queued on the main looper, so callbacks posted there can reach the
        // listener before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
