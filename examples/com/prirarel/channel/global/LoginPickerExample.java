/*
 * Drives the LoginSelection picker in a Robolectric test. The picker is shown over an empty
 * activity for four platform names, and its title and item labels are printed from the window's
 * views. Clicks then choose the first and third rows, type an email, request a code and log in,
 * and finally the picker is dismissed. The finish callback prints every result it gets. When the
 * action is GetEmailCode, the callback reports a sent code through GlobalSDK, which passes it on
 * only if a get-code listener is registered there.
 */
package com.prirarel.channel.global;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.prirarel.channel.global.auth.SelectOption;
import com.prirarel.channel.global.ui.LoginPlatform;
import com.prirarel.channel.global.ui.LoginSelection;
import com.t4f.channel.global.R;
import com.t4f.sdk.core.OnFinish;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** The game shows the login picker, the player picks Facebook, then logs in by email. */
@RunWith(RobolectricTestRunner.class)
public class LoginPickerExample {

    @Test
    public void play() throws Exception {
        final Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        final LoginSelection picker = new LoginSelection();
        // A null platform prints only the code and message, so the callback works for results with
        // or without a chosen platform.
        final OnFinish<LoginPlatform> finish = (code, msg, platform) -> {
            System.out.println("finish: " + code + " " + msg + (platform == null ? "" : " platform=" + platform.getPlatform()
                    + " action=" + platform.getAction() + " email=" + platform.getEmailAddress() + " code=" + platform.getEmailCode()));
            // The code result goes through GlobalSDK.onGetCodeResult, which does nothing while no
            // get-code listener is set.
            if (platform != null && "GetEmailCode".equals(platform.getAction())) {
                // the game's account server sends the mail and answers
                GlobalSDK.getInstance().onGetCodeResult(true, 0, "Code sent.");
            }
        };
        SelectOption option = new SelectOption(new JSONObject("{\"close\":true}"));
        picker.selectLoginPlatformByNames(game, new String[]{"Facebook", "google", "Email", "Anonymous"}, GlobalSDK.getInstance(), option, finish);

        // Every view the picker adds is looked up from the activity's decor view by resource id.
        View decor = game.getWindow().getDecorView();
        ViewGroup items = decor.findViewById(R.id.loginDialogContainer);
        System.out.println("picker: " + ((TextView) decor.findViewById(R.id.login_dialog_titleTV)).getText());
        for (int i = 0; i < items.getChildCount(); i++) {
            System.out.println("  item: " + ((TextView) items.getChildAt(i).findViewById(R.id.itemLogin_nameTV)).getText());
        }
        // Indexes 0 and 2 are the first and third rows of loginDialogContainer; the item printout
        // above shows which names they carry.
        items.getChildAt(0).performClick();
        items.getChildAt(2).performClick();
        ((EditText) decor.findViewById(R.id.t4f_email_et)).setText("player@example.com");
        decor.findViewById(R.id.t4f_get_email_code_btn).performClick();
        // Idles the main looper so anything the get-code click posted runs before the button's
        // text is read below.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("get code button: " + ((TextView) decor.findViewById(R.id.t4f_get_email_code_btn)).getText());
        ((EditText) decor.findViewById(R.id.t4f_email_code_et)).setText("123456");
        decor.findViewById(R.id.t4f_email_login_btn).performClick();
        picker.dismissLoginPlatforms(game);
        // A null lookup shows that the picker's root view is no longer in the window.
        System.out.println("dismissed: " + (decor.findViewById(R.id.login_dialog_rootFL) == null));
    }
}
