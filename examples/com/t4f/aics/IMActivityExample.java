/*
 * Fills a CustomerServiceServer with one message of each kind the chat shows, then points
 * ConstantUtil.serverUrl at it. It opens IMActivity in Robolectric and prints one line per row of
 * its message list. Two files are uploaded first, so the picture and video messages can carry the
 * urls the server returns. post builds each message body, while record and files build the nested
 * recharge record and file list. describe turns the visible views of a row into text. Rows appear
 * only after the activity has loaded, so the test sleeps and idles the main looper until the list
 * has children.
 */
package com.t4f.aics;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.t4f.aics.ui.activity.IMActivity;
import com.t4f.aics.utils.ConstantUtil;
import com.t4f.aics.utils.RoundedImageView;
import com.t4f.stubs.aics.CustomerServiceServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;

/** The game opens the customer-service chat on a conversation the service side has written. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class IMActivityExample {
    /**
     * Indexed by the adapter's item view type, so types 0, 1 and 2 print as service, player and
     * system; each name is padded to seven characters to keep the columns aligned.
     */
    private static final String[] KINDS = {"service", "player ", "system "};

    @Test
    public void openTheChat() throws Exception {
        CustomerServiceServer server = new CustomerServiceServer();
        // The default avatar's PNG bytes serve for both uploads, including the one named as an
        // mp4.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/t4f_aics_default_cs_avatar.png"));
        String picture = new JSONObject(server.call("POST", "/upload?name=screenshot.png", png)).getString("url");
        String video = new JSONObject(server.call("POST", "/upload?name=replay.mp4", png)).getString("url");
        // Messages start one hour back and are spaced in milliseconds; for example t + 900_000 is
        // 15 minutes after the first message.
        long t = System.currentTimeMillis() - 3600_000;
        post(server, t, "CUSTOMER_SERVICE", "CHAT_MESSAGE", "Hello! See <a href=\"aics://detail?id=7\">this answer</a>.", null);
        post(server, t + 60_000, "PLAYER", "CHAT_MESSAGE", "My gems did not arrive", null);
        post(server, t + 120_000, "PLAYER", "PLAYER_RECHARGE_RECORD_FEEDBACK", "", new JSONObject().put("record", record("GPA.1234-5678")));
        // The two feedback messages differ only in the order id, which is empty in this one.
        post(server, t + 180_000, "PLAYER", "PLAYER_RECHARGE_RECORD_FEEDBACK", "", new JSONObject().put("record", record("")));
        post(server, t + 900_000, "CUSTOMER_SERVICE", "PIC", "", files(picture));
        post(server, t + 960_000, "CUSTOMER_SERVICE", "VIDEO", "1.2 MB", files(video));
        post(server, t + 1_020_000, "CUSTOMER_SERVICE", "CLIENT_APP_LOG_REQUEST", "go_to_upload_client_log", null);
        post(server, t + 1_080_000, "EXTRA", "FORM", "", null);
        post(server, t + 1_140_000, "CUSTOMER_SERVICE", "RATING_REQUEST", "go_to_evaluate", null);

        // Set before the activity is built, so the value is already in place when the activity
        // starts.
        ConstantUtil.serverUrl = server.url();
        IMActivity activity = Robolectric.buildActivity(IMActivity.class).setup().get();
        RecyclerView list = activity.messageRecyclerView;
        // Polls at most 500 times with a 10 ms sleep, so about 5 seconds in all, and idles the
        // main looper each time so posted UI work runs. The loop stops as soon as the list has a
        // child.
        for (int i = 0; i < 500 && list.getChildCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only rows that are laid out are children, so the printout covers what fits on the tall
        // screen set by the qualifiers.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(KINDS[list.getAdapter().getItemViewType(list.getChildAdapterPosition(row))] + " | " + describe(row).trim());
        }
        server.stop();
    }

    private static void post(CustomerServiceServer server, long time, String source, String type, String content, JSONObject extra) throws Exception {
        // When extra is given it becomes the body itself, so the common fields are added into that
        // same object.
        JSONObject message = extra == null ? new JSONObject() : extra;
        server.call("POST", "/messages", message.put("timestamp", time).put("source", source).put("type", type).put("content", content).toString().getBytes("UTF-8"));
    }

    private static JSONObject record(String orderId) throws Exception {
        return new JSONObject().put("rechargeTime", "2026-12-01 10:00").put("orderId", orderId).put("giftName", "100 gems")
                .put("currency", "USD").put("payPrice", "0.99").put("shipStatus", "Not shipped");
    }

    private static JSONObject files(String url) throws Exception {
        // All four url fields get the same uploaded url.
        return new JSONObject().put("files", new JSONArray().put(new JSONObject().put("url", url).put("urlCn", url).put("thumbnailUrl", url).put("thumbnailUrlCn", url)));
    }

    /**
     * Walks a view tree depth first and joins one short label per visible leaf. A hidden view
     * gives nothing for itself and its children. RoundedImageView is tested before the general
     * ImageView case, and a plain ImageView counts only when its id name ends in send_fail. Text
     * is quoted and trimmed, with line breaks shown as a slash.
     */
    private static String describe(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        } else if (view instanceof RoundedImageView) {
            return "[picture] ";
        } else if (view instanceof ProgressBar) {
            return "[sending] ";
        } else if (view instanceof ImageView) {
            return view.getResources().getResourceEntryName(view.getId()).endsWith("send_fail") ? "[failed] " : "";
        } else if (view instanceof TextView) {
            return "\"" + ((TextView) view).getText().toString().trim().replace("\n", " / ") + "\" ";
        }
        StringBuilder text = new StringBuilder();
        // A view that is not a ViewGroup fails the loop test at once and gives an empty string.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(describe(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }
}
