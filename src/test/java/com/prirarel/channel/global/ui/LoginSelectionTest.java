/*
 * Drives LoginSelection.selectLoginPlatformByNames on a Robolectric activity and inspects the
 * dialog views it adds to the window's decor view. show builds a SelectOption from optional JSON.
 * Its callback records the result code and platform name, and keeps the last platform for the
 * email-page checks. Together the tests cover how names map to styled items, the error codes, the
 * title and close button per mode, picking, the metadata parameters, reposting off the UI thread,
 * and the email code page with its resend countdown.
 */
package com.prirarel.channel.global.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirarel.channel.global.GlobalSDK;
import com.prirarel.channel.global.auth.SelectOption;
import com.t4f.channel.global.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginSelectionTest {
    private Activity activity;
    private final LoginSelection picker = new LoginSelection();
    private final List<String> results = new ArrayList<>();
    private LoginPlatform last;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * A null options string passes a null SelectOption rather than one built from empty JSON.
     */
    private boolean show(String options, String... names) throws Exception {
        return picker.selectLoginPlatformByNames(activity, names, GlobalSDK.getInstance(),
                options == null ? null : new SelectOption(new JSONObject(options)), (code, msg, platform) -> {
                    results.add(code + (platform == null ? "" : " " + platform.getPlatform()));
                    last = platform;
                });
    }

    /**
     * Searches the whole decor view, so dialogs added to the window are found, and a removed
     * dialog gives null.
     */
    private View find(int id) {
        return activity.getWindow().getDecorView().findViewById(id);
    }

    private View item(int index) {
        return ((ViewGroup) find(R.id.loginDialogContainer)).getChildAt(index);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Reads the fill colour of the GradientDrawable behind an item's inner layout.
     */
    private int background(View item) {
        return ((GradientDrawable) item.findViewById(R.id.itemLogin_itemLL).getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void namesBecomeStyledItemsInOrder() throws Exception {
        // Names match regardless of case, and null or unknown names are dropped, so five names
        // become three items. "EMAIL" is shown as "Email" and "Anonymous" as "Guest". The guest
        // item hides its icon and has no bind marker.
        assertTrue(show(null, "facebook", null, "Unknown", "EMAIL", "Anonymous"));
        assertEquals(3, ((ViewGroup) find(R.id.loginDialogContainer)).getChildCount());
        assertEquals("Facebook", text(item(0), R.id.itemLogin_nameTV));
        assertEquals("Email", text(item(1), R.id.itemLogin_nameTV));
        assertEquals("Guest", text(item(2), R.id.itemLogin_nameTV));
        assertEquals(Color.parseColor("#4680c6"), background(item(0)));
        assertNotNull(((ImageView) item(0).findViewById(R.id.itemLogin_iconIV)).getDrawable());
        assertEquals(View.INVISIBLE, item(2).findViewById(R.id.itemLogin_iconIV).getVisibility());
        assertEquals(View.GONE, item(2).findViewById(R.id.itemLogin_bindIconIV).getVisibility());

        // k1d2: white items, bound ones grey with the bind marker
        assertTrue(show("{gameId:'k1d2', bindPlatform:['Email']}", "Facebook", "Email"));
        assertEquals(Color.WHITE, background(item(0)));
        assertEquals(Color.parseColor("#DADADA"), background(item(1)));
        assertNull(((ImageView) item(0).findViewById(R.id.itemLogin_bindIconIV)).getDrawable());
        assertNotNull(((ImageView) item(1).findViewById(R.id.itemLogin_bindIconIV)).getDrawable());
    }

    @Test
    public void errorCodesAndSinglePlatform() throws Exception {
        // A null activity, an empty name list and a list with no known names each return false
        // with 2005. A single usable name reports 2000 at once, with no dialog. In bind mode, even
        // one name opens the dialog.
        assertFalse(picker.selectLoginPlatformByNames(null, new String[]{"Email"}, null, null, (c, m, p) -> results.add("" + c)));
        assertFalse(show(null));
        assertFalse(show(null, "Unknown", null));
        assertTrue(show(null, "Email"));
        assertEquals(List.of("2005", "2005", "2005", "2000 Email"), results);
        assertNull(find(R.id.login_dialog_rootFL));
        assertTrue(show("{bind:true}", "Email"));
        assertNotNull(find(R.id.login_dialog_rootFL));
    }

    @Test
    public void titleAndCloseButtonFollowTheMode() throws Exception {
        // Each row lists the options, the expected title and the expected close-button visibility,
        // where 0 is View.VISIBLE and 4 is View.INVISIBLE. Bind and switch-account modes show the
        // close button unless close:false. close:true shows it in plain login too.
        String[][] cases = {{null, "Login", "4"}, {"{bind:true}", "Bind account", "0"}, {"{switchAccount:true}", "Switch account", "0"},
                {"{switchAccount:true, close:false}", "Switch account", "4"}, {"{close:true}", "Login", "0"}};
        for (String[] c : cases) {
            show(c[0], "Facebook", "Email");
            assertEquals(c[1], text(find(R.id.login_dialog_rootFL), R.id.login_dialog_titleTV));
            assertEquals(Integer.parseInt(c[2]), find(R.id.login_dialog_closeIV).getVisibility());
        }
        // The dialog root is the decor view's second child, right after the activity's own
        // content.
        assertEquals(1, ((ViewGroup) activity.getWindow().getDecorView()).indexOfChild(find(R.id.login_dialog_rootFL)));
        // Closing reports 2003 with no platform and removes the dialog.
        find(R.id.login_dialog_closeIV).performClick();
        assertEquals(List.of("2003"), results);
        assertNull(find(R.id.login_dialog_rootFL));
    }

    @Test
    public void pickReportsAndBindModeDismisses() throws Exception {
        // In plain login mode a pick reports 2000 but leaves the dialog open. With bindPlatform
        // ['GooglePlusV3'] only two items remain, the second has no click listener, and a pick
        // dismisses the dialog.
        show(null, "Facebook", "Anonymous");
        item(0).performClick();
        assertNotNull(find(R.id.login_dialog_rootFL));
        show("{bind:true, bindPlatform:['GooglePlusV3']}", "Facebook", "Google", "Anonymous");
        assertEquals(2, ((ViewGroup) find(R.id.loginDialogContainer)).getChildCount());
        assertFalse(item(1).hasOnClickListeners());
        item(0).performClick();
        assertEquals(List.of("2000 Facebook", "2000 Facebook"), results);
        assertNull(find(R.id.login_dialog_rootFL));
    }

    @Test
    public void customParamsColourAndBlockOutsideClicks() throws Exception {
        // The backgroundColor and interruptOutsideClick entries are read from the application's
        // meta-data. "TRUE" counts as true, and the root becomes clickable so touches outside the
        // items are absorbed.
        Bundle meta = new Bundle();
        meta.putString("backgroundColor", "#80000000");
        meta.putString("interruptOutsideClick", "TRUE");
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = meta;
        show(null, "Facebook", "Email");
        View root = find(R.id.login_dialog_rootFL);
        assertEquals(0x80000000, ((ColorDrawable) root.getBackground()).getColor());
        assertTrue(root.isClickable());
        // With the meta-data cleared, the root is still clickable in bind mode but not in plain
        // login mode.
        meta.clear();
        show("{bind:true}", "Facebook", "Email");
        assertTrue(find(R.id.login_dialog_rootFL).isClickable());
        show(null, "Facebook", "Email");
        assertFalse(find(R.id.login_dialog_rootFL).isClickable());
    }

    @Test
    public void offUiThreadCallIsReposted() throws Exception {
        // Called from a non-UI thread, the method still returns true. The dialog only appears once
        // the main looper runs the reposted work.
        Thread game = new Thread(() -> {
            try {
                assertTrue(show(null, "Facebook", "Email"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        game.start();
        game.join();
        assertNull(find(R.id.login_dialog_rootFL));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find(R.id.login_dialog_rootFL));
    }

    @Test
    public void emailPageCodeLoginAndBack() throws Exception {
        // Choosing Email hides the main dialog (INVISIBLE) instead of removing it, so the back
        // button can show it again.
        show(null, "Facebook", "Email");
        item(1).performClick();
        assertEquals(View.INVISIBLE, find(R.id.login_dialog_rootFL).getVisibility());
        TextView getCode = (TextView) find(R.id.t4f_get_email_code_btn);
        getCode.performClick();
        assertTrue(getCode.isEnabled());
        ((EditText) find(R.id.t4f_email_et)).setText(" a@b.c ");
        getCode.performClick();
        assertFalse(getCode.isEnabled());
        assertEquals("GetEmailCode a@b.c", last.getAction() + " " + last.getEmailAddress());
        // A failed send shows the error code in a toast and enables the button again.
        GlobalSDK.getInstance().onGetCodeResult(false, 42, "refused");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Could not send the code (error 42)", ShadowToast.getTextOfLatestToast());
        assertTrue(getCode.isEnabled());

        getCode.performClick();
        GlobalSDK.getInstance().onGetCodeResult(true, 0, "sent");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The code has been sent to your email", ShadowToast.getTextOfLatestToast());
        // About 1.3 s after a successful send, one tick has passed, so the label counts down from
        // 60 to "Resend in 59s".
        Thread.sleep(1300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(getCode.isEnabled());
        assertEquals("Resend in 59s", getCode.getText().toString());

        // Login with no code entered reports nothing: results still holds only the two
        // GetEmailCode entries.
        find(R.id.t4f_email_login_btn).performClick();
        assertEquals(2, results.size());
        ((EditText) find(R.id.t4f_email_code_et)).setText("7788");
        find(R.id.t4f_email_login_btn).performClick();
        assertEquals("VerifyEmailCode a@b.c 7788", last.getAction() + " " + last.getEmailAddress() + " " + last.getEmailCode());

        // Back removes the email page and shows the main dialog again. The removed page's button
        // still reads "Resend in 59s" after another 1.3 s.
        find(R.id.t4f_back_to_login_page).performClick();
        assertNull(find(R.id.email_login_dialog_rootFL));
        assertEquals(View.VISIBLE, find(R.id.login_dialog_rootFL).getVisibility());
        Thread.sleep(1300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Resend in 59s", getCode.getText().toString());

        item(1).performClick();
        // The page's close-back button also removes the email page, and dismissLoginPlatforms
        // removes both the email page and the main dialog.
        find(R.id.email_login_dialog_close_back).performClick();
        assertNull(find(R.id.email_login_dialog_rootFL));
        item(1).performClick();
        picker.dismissLoginPlatforms(activity);
        assertNull(find(R.id.email_login_dialog_rootFL));
        assertNull(find(R.id.login_dialog_rootFL));

        // dismissed during a countdown, reopened and asked again: only the new countdown runs
        for (int round = 0; round < 2; round++) {
            show(null, "Facebook", "Email");
            item(1).performClick();
            getCode = (TextView) find(R.id.t4f_get_email_code_btn);
            ((EditText) find(R.id.t4f_email_et)).setText("a@b.c");
            getCode.performClick();
            GlobalSDK.getInstance().onGetCodeResult(true, 0, "sent");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1100);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Resend in 59s", getCode.getText().toString());
            picker.dismissLoginPlatforms(activity);
        }
    }
}
