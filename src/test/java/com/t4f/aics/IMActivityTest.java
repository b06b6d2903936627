/*
 * Tests IMActivity's message list against a local CustomerServiceServer. setUp configures
 * ConstantUtil for a domestic region, with custom parameters holding an uploaded file URL. It then
 * posts 22 messages timed in minutes and opens the activity. The list first shows the newest 20,
 * with m2 at position 0, so positions 4 to 19 are the posts from minute 20 to 42 in order. The
 * messages get ids in posting order, which makes the minute-37 picture id 17. Rows are read by
 * adapter position, and links are tapped with touch events.
 */
package com.t4f.aics;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.t4f.aics.adapter.MessageRecyclerAdapter;
import com.t4f.aics.bean.MediaInfo;
import com.t4f.aics.bean.Message;
import com.t4f.aics.ui.activity.IMActivity;
import com.t4f.aics.utils.ConstantUtil;
import com.t4f.aics.utils.ResourceUtil;
import com.t4f.stubs.aics.CustomerServiceServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class IMActivityTest {
    /**
     * BUY is an unclosed prefix for recharge-feedback extras; each use appends an order id and
     * "}}".
     */
    private static final String CS = "CUSTOMER_SERVICE", CHAT = "CHAT_MESSAGE", LOG = "CLIENT_APP_LOG_REQUEST", IN = "incoming_message_content",
            SYS = "system_message_textview", STATUS = "outcoming_message_send_status_container", FAIL = "outcoming_message_send_fail",
            PNG = "src/main/res/drawable/t4f_aics_send_fail.png", BUY = "{record:{giftName:g,orderId:";
    private CustomerServiceServer server;
    private IMActivity activity;
    private RecyclerView list;

    @Before
    public void start() throws Exception {
        server = new CustomerServiceServer();
        ConstantUtil.serverUrl = server.url();
        ConstantUtil.isDomestic = true;
        // This upload() is the first file the server receives, ahead of the two uploads in the
        // minute-37 picture post.
        ConstantUtil.customDefineParams = new ConstantUtil.CustomDefineParams(upload());
        for (int i = 0; i < 6; i++) {
            post(i + 1, CS, CHAT, "m" + i, "{}");
        }
        post(20, CS, CHAT, "hi", "{}");
        post(21, "PLAYER", CHAT, "me", "{}");
        post(22, "EXTRA", "FORM", "", "{}");
        post(30, "EXTRA", "RATING_SCORE", "", "{}");
        post(31, "EXTRA", "CLIENT_TYPE_LOG_FILE_UPLOAD", "", "{}");
        post(32, CS, "RATING_REQUEST", "go_to_evaluate", "{}");
        post(33, CS, LOG, "go_to_upload_client_log", "{}");
        post(34, CS, LOG, "go_to_upload_client_log", "{committed:true}");
        post(35, "PLAYER", "PLAYER_RECHARGE_RECORD_FEEDBACK", "", BUY + "GPA.42}}");
        post(36, "PLAYER", "PLAYER_RECHARGE_RECORD_FEEDBACK", "", BUY + "''}}");
        post(37, CS, "PIC", "", "{files:[{url:u,urlCn:uCn,thumbnailUrl:'" + upload() + "',thumbnailUrlCn:'" + upload() + "'}]}");
        post(38, CS, "VIDEO", "1.2 MB", "{files:[{urlCn:vCn}]}");
        post(39, CS, "FORM_REQUEST", "<a href='aics://form?id=9'>f</a>", "{committed:true}");
        post(40, CS, CHAT, "<a href='aics://detail?id=1'>d</a>", "{}");
        post(41, CS, CHAT, "<a href='aics://list?c=2'>l</a>", "{}");
        post(42, CS, CHAT, "<a href='https://example.org/x'>w</a>", "{}");
        activity = Robolectric.buildActivity(IMActivity.class).setup().get();
        list = activity.messageRecyclerView;
        waitFor(() -> list.getChildCount() > 0);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void rowsFollowSourceTypeTimeAndRegion() throws Exception {
        String rows = "";
        // Each row adds its view type and whether its first child, the time header, is shown.
        // Source picks the type: 0 for CUSTOMER_SERVICE, 1 for PLAYER, 2 for EXTRA. The header
        // shows at minute 20, 14 minutes after m5, and at minute 30, 8 minutes after the form row,
        // but never after a one-minute gap.
        for (int i = 4; i < 16; i++) {
            rows += list.getAdapter().getItemViewType(i) + (((ViewGroup) list.getLayoutManager().findViewByPosition(i)).getChildAt(0).isShown() ? "t" : "-");
        }
        assertEquals("0t1-2-2t2-0-0-0-1-1-0-0-", rows);
        assertEquals("Submitted successfully|Thanks for your rating|Log sent, thank you", text(6, SYS) + "|" + text(7, SYS) + "|" + text(8, SYS));
        assertTrue(text(11, IN).contains("Sent"));
        // Row 13 has an empty order id, so its text equals row 12's without the "GPA.42" line.
        assertEquals(text(12, "outcoming_message_content"), text(13, "outcoming_message_content").replace("g - ", "GPA.42\ng - "));
        // The server records fetches of 1-file and 3-file, which match the first and third
        // upload() calls in order. Those are the custom parameters file and thumbnailUrlCn,
        // because isDomestic is true.
        waitFor(() -> new TreeSet<>(server.fileRequests).toString().equals("[1-file, 3-file]"));
    }

    @Test
    public void linksOpenDialogUploadLogAndScreens() throws Exception {
        String opened = "";
        for (int i = 16; i < 20; i++) {
            tap(i);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            // substring(25) strips the 25-character prefix "com.t4f.aics.ui.activity.". An intent
            // with no component is an external VIEW, so its action and data are recorded instead.
            opened += intent.getComponent() == null ? intent.getAction() + " " + intent.getDataString() : intent.getComponent().getClassName().substring(25)
                    + " " + intent.getStringExtra("url") + " " + intent.getStringExtra("message_id_with_form") + " " + intent.getBooleanExtra("form_is_committed", false) + ";";
        }
        assertEquals("FormCreateActivity aics://form?id=9 19 true;FAQDetailActivity aics://detail?id=1 null false;"
                + "FAQListActivity aics://list?c=2 null false;android.intent.action.VIEW https://example.org/x", opened);

        tap(9);
        ((ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(3).performClick();
        waitFor(() -> list.getChildCount() == 21);
        assertEquals("[12:4] Thanks for your rating", server.ratings + " " + text(20, SYS));

        // Tapping the log request at row 10 uploads the client log. The log captures the app's own
        // GET /messages, marks the row as sent and adds a "Log sent" system row.
        tap(10);
        waitFor(() -> list.getChildCount() == 22);
        assertTrue(server.logs.get(0).contains("GET /messages"));
        assertTrue(text(10, IN).contains("Sent") && text(21, SYS).startsWith("Log sent"));
    }

    @Test
    public void mediaTapOpensPreviewOfAllMedia() throws Exception {
        // The player's picture must get a message id from the server before the preview can list
        // it.
        Message mine = mine("PIC", PNG);
        activity.uploadFile(PNG, mine);
        waitFor(() -> mine.getMessageId() != null);
        view(14, "incoming_message_img").performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        String media = intent.getComponent().getClassName().substring(25) + " " + intent.getStringExtra("aics_current_media_unique_id");
        for (MediaInfo info : intent.<MediaInfo>getParcelableArrayListExtra("aics_media_info_list")) {
            media += "; " + info.getUniqueId() + " " + info.getUrl() + " " + info.isVideo();
        }
        // The preview lists the two customer-service media through their Cn URLs and the player's
        // picture by its local path, and opens on the tapped id 17.
        assertEquals("ImageAndVideoPreviewActivity 17; 17 uCn false; 18 vCn true; "
                + mine.getMessageId() + " " + PNG + " false", media);
    }

    @Test
    public void failedMessagesAreRetried() throws Exception {
        // A server stopped right away leaves a URL that refuses connections, so the text and the
        // picture both fail and show their fail markers at rows 20 and 21.
        CustomerServiceServer gone = new CustomerServiceServer();
        gone.stop();
        ConstantUtil.serverUrl = gone.url();
        Message text = mine(CHAT, null);
        activity.sendMessage(text, activity::handleMessageSendResult);
        Message picture = mine("PIC", PNG);
        activity.uploadFile(PNG, picture);
        waitFor(() -> list.getChildCount() == 22 && view(20, FAIL).isShown() && view(21, FAIL).isShown());

        ConstantUtil.serverUrl = server.url();
        // Once the URL points back at the running server, clicking each fail marker resends its
        // message. The status containers hide, and the server holds "my text" and the file whose
        // path contains "send_fail".
        view(20, FAIL).performClick();
        view(21, FAIL).performClick();
        waitFor(() -> !view(20, STATUS).isShown() && !view(21, STATUS).isShown());
        assertTrue(server.call("GET", "/messages", null).matches("(?s).*my text.*send_fail.*"));
    }

    @Test
    public void longPressCopiesSelectedText() throws Exception {
        MessageRecyclerAdapter adapter = (MessageRecyclerAdapter) list.getAdapter();
        // Rebinding row 4 must not register another selectable-text helper, so the helper count
        // stays the same.
        int helpers = adapter.getSelectableTextHelperList().size();
        adapter.bindViewHolder((MessageRecyclerAdapter.MessageRecyclerAdapterViewHolder) list.findViewHolderForAdapterPosition(4), 4);
        assertEquals(helpers, adapter.getSelectableTextHelperList().size());
        // Idling 100 ms runs the delayed posts before and after the long press, so the popup
        // exists when its first action is clicked to copy "hi".
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        view(4, IN).performLongClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        ((ViewGroup) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0)).getChildAt(0).performClick();
        assertEquals("hi", String.valueOf(activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText()));
    }

    @Test
    @Config(qualifiers = "h470dp")
    public void scrollToTopPutsHistoryInFrontKeepingPosition() throws Exception {
        // On this short screen, scrolling to the top loads the two older messages in front of the
        // list. m3 moves from position 1 to position 3, and its top lands 28 px below where it
        // was.
        list.scrollBy(0, -100000);
        int top = list.getLayoutManager().findViewByPosition(1).getTop();
        waitFor(() -> list.getAdapter().getItemCount() == 22 && list.getLayoutManager().findViewByPosition(3) != null);
        assertEquals(top + 28, list.getLayoutManager().findViewByPosition(3).getTop());
        assertEquals("m1 m3", text(1, IN) + " " + text(3, IN));
    }

    /**
     * Timestamps are minutes in milliseconds: minute 20 becomes 1_200_000. The extra JSON carries
     * any type-specific fields.
     */
    private void post(int minute, String source, String type, String content, String extra) throws Exception {
        server.call("POST", "/messages", new JSONObject(extra).put("timestamp", minute * 60_000L).put("source", source).put("type", type).put("content", content).toString().getBytes());
    }

    private String upload() throws Exception {
        // Uploads one byte and returns the URL the server assigns to it.
        return new JSONObject(server.call("POST", "/upload", new byte[1])).getString("url");
    }

    /**
     * Builds an unsent player message with text "my text" and, when a path is given, a single file
     * with that path.
     */
    private static Message mine(String type, String file) {
        return new Message(Message.MessageSource.PLAYER, Message.MessageContentType.valueOf(type), new Message.OriginalMessageContent("my text",
                file == null ? null : Collections.singletonList(new Message.OriginalMessageContent.Files(file, null, null, null, null)), null));
    }

    /**
     * Polls up to 1000 times, each round sleeping 10 ms and draining the main looper, for about 10
     * s in all. The last check makes a timeout fail with an assertion.
     */
    static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private View view(int position, String id) {
        // Resource ids are looked up by name with the "t4f_aics_" prefix. The row must be laid
        // out, or findViewByPosition returns null.
        return list.getLayoutManager().findViewByPosition(position).findViewById(ResourceUtil.getId(activity, "t4f_aics_" + id));
    }

    private String text(int position, String id) {
        return ((TextView) view(position, id)).getText().toString();
    }

    private void tap(int position) {
        View content = view(position, IN);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Sends a down and an up at x 5, 2 px above the bottom padding. This lands the touch
            // on the content's last line of text, so it acts as a tap on a link there.
            content.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, content.getHeight() - content.getPaddingBottom() - 2, 0));
        }
    }
}
