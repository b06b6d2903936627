package com.t4f.aics;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class IMActivityTest {
    private static final String CS = "CUSTOMER_SERVICE", CHAT = "CHAT_MESSAGE", IN = "incoming_message_content", SYS = "system_message_textview",
            STATUS = "outcoming_message_send_status_container", BUY = "{record:{rechargeTime:1,giftName:g,currency:USD,payPrice:1,shipStatus:s,orderId:";
    private CustomerServiceServer server;
    private IMActivity activity;
    private RecyclerView list;

    @Before
    public void start() throws Exception {
        server = new CustomerServiceServer();
        ConstantUtil.serverUrl = server.url();
    }

    @After
    public void stop() {
        server.stop();
        ConstantUtil.isDomestic = false;
        ConstantUtil.customDefineParams = null;
    }

    @Test
    public void rowsFollowSourceTypeTimeAndRegion() throws Exception {
        ConstantUtil.isDomestic = true;
        String avatar = upload(), thumbnailCn = upload();
        ConstantUtil.customDefineParams = new ConstantUtil.CustomDefineParams(avatar);
        post(0, CS, CHAT, "hi", "{}");
        post(1, "PLAYER", CHAT, "me", "{}");
        post(2, "EXTRA", "FORM", "", "{}");
        post(10, "EXTRA", "RATING_SCORE", "", "{}");
        post(11, "EXTRA", "CLIENT_TYPE_LOG_FILE_UPLOAD", "", "{}");
        post(12, CS, "RATING_REQUEST", "go_to_evaluate", "{}");
        post(13, CS, "CLIENT_APP_LOG_REQUEST", "go_to_upload_client_log", "{}");
        post(14, CS, "CLIENT_APP_LOG_REQUEST", "go_to_upload_client_log", "{committed:true}");
        post(15, "PLAYER", "PLAYER_RECHARGE_RECORD_FEEDBACK", "", BUY + "GPA.42}}");
        post(16, "PLAYER", "PLAYER_RECHARGE_RECORD_FEEDBACK", "", BUY + "''}}");
        post(17, CS, "PIC", "", files(upload(), upload(), upload(), thumbnailCn));
        post(18, CS, "VIDEO", "1.2 MB", files("v", "v", "v", "v"));
        open();
        String rows = "";
        for (int i = 0; i < 12; i++) {
            rows += list.getAdapter().getItemViewType(i);
        }
        assertEquals("012220001100", rows);
        assertEquals("true false false true", view(0, "incoming_message_time").isShown() + " " + view(1, "outcoming_message_time").isShown()
                + " " + view(2, "system_message_timestamp").isShown() + " " + view(3, "system_message_timestamp").isShown());
        assertEquals("Submitted successfully|Thanks for your rating|Log sent, thank you", text(2, SYS) + "|" + text(3, SYS) + "|" + text(4, SYS));
        assertTrue(text(5, IN).contains("How would you rate our service?\nRate now"));
        assertTrue(text(6, IN).contains("Tap to send") && text(7, IN).contains("Sent"));
        String withOrder = text(8, "outcoming_message_content"), without = text(9, "outcoming_message_content");
        assertEquals(without, withOrder.replace("GPA.42\n", ""));
        assertNotEquals(without, withOrder);
        assertEquals("Video file 1.2 MB", text(11, "incoming_message_video_name") + " " + text(11, "incoming_message_video_size"));
        waitFor(() -> server.fileRequests.size() == 2);
        Collections.sort(server.fileRequests);
        assertEquals("[" + name(avatar) + ", " + name(thumbnailCn) + "]", server.fileRequests.toString());
    }

    @Test
    public void linksOpenDialogUploadLogAndScreens() throws Exception {
        String form = post(0, CS, "FORM_REQUEST", "<a href='aics://form?id=9'>f</a>", "{committed:true}");
        post(0, CS, CHAT, "<a href='aics://detail?id=1'>d</a>", "{}");
        post(0, CS, CHAT, "<a href='aics://list?c=2'>l</a>", "{}");
        post(0, CS, CHAT, "<a href='https://example.org/x'>w</a>", "{}");
        String rating = post(0, CS, "RATING_REQUEST", "go_to_evaluate", "{}");
        post(0, CS, "CLIENT_APP_LOG_REQUEST", "go_to_upload_client_log", "{}");
        open();
        String opened = "";
        for (int i = 0; i < 4; i++) {
            tap(i);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            opened += intent.getComponent() == null ? intent.getAction() + " " + intent.getDataString() : intent.getComponent().getClassName().substring(25)
                    + " " + intent.getStringExtra("url") + " " + intent.getStringExtra("message_id_with_form") + " " + intent.getBooleanExtra("form_is_committed", false) + "; ";
        }
        assertEquals("FormCreateActivity aics://form?id=9 " + form + " true; FAQDetailActivity aics://detail?id=1 null false; "
                + "FAQListActivity aics://list?c=2 null false; android.intent.action.VIEW https://example.org/x", opened);

        tap(4);
        ((ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(3).performClick();
        waitFor(() -> list.getChildCount() == 7);
        assertEquals("[" + rating + ":4] Thanks for your rating", server.ratings + " " + text(6, SYS));

        tap(5);
        waitFor(() -> list.getChildCount() == 8);
        assertTrue(server.logs.get(0).contains("GET /messages?limit=20 -> 200"));
        assertTrue(text(5, IN).contains("Sent") && text(7, SYS).startsWith("Log sent"));
    }

    @Test
    public void mediaTapOpensPreviewOfAllMedia() throws Exception {
        String pic = post(0, CS, "PIC", "", files("u1", "c1", "t1", "tc1"));
        post(1, CS, CHAT, "text", "{}");
        String video = post(2, CS, "VIDEO", "3 MB", files("u2", "c2", "t2", "tc2"));
        open();
        Message mine = picture();
        String local = mine.getMessageContent().getFiles().get(0).getLocalUrl();
        activity.uploadFile(local, mine);
        waitFor(() -> list.getChildCount() == 4 && !view(3, STATUS).isShown());
        ConstantUtil.isDomestic = true;
        view(2, "incoming_message_video_layout").performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        String media = intent.getComponent().getShortClassName() + " " + intent.getStringExtra("aics_current_media_unique_id");
        for (MediaInfo info : intent.<MediaInfo>getParcelableArrayListExtra("aics_media_info_list")) {
            media += ";" + info.getUniqueId() + " " + info.getUrl() + " " + info.isVideo();
        }
        assertEquals("com.t4f.aics.ui.activity.ImageAndVideoPreviewActivity " + video + ";" + pic + " c1 false;" + video + " c2 true;"
                + mine.getMessageId() + " " + local + " false", media);
        view(0, "incoming_message_img").performClick();
        assertEquals(pic, shadowOf(activity).getNextStartedActivity().getStringExtra("aics_current_media_unique_id"));
    }

    @Test
    public void failedMessagesAreRetried() throws Exception {
        post(0, CS, CHAT, "hello", "{}");
        open();
        CustomerServiceServer gone = new CustomerServiceServer();
        gone.stop();
        ConstantUtil.serverUrl = gone.url();
        Message text = mine(Message.MessageContentType.CHAT_MESSAGE, null);
        activity.sendMessage(text, activity::handleMessageSendResult);
        Message picture = picture();
        activity.uploadFile(picture.getMessageContent().getFiles().get(0).getLocalUrl(), picture);
        waitFor(() -> list.getChildCount() == 3 && view(1, "outcoming_message_send_fail").isShown() && view(2, "outcoming_message_send_fail").isShown());

        ConstantUtil.serverUrl = server.url();
        view(1, "outcoming_message_send_fail").performClick();
        assertEquals(Message.MessageSendStatus.SENDING, text.getSendStatus());
        view(2, "outcoming_message_send_fail").performClick();
        waitFor(() -> !view(1, STATUS).isShown() && !view(2, STATUS).isShown());
        String url = picture.getMessageContent().getFiles().get(0).getUrl(), stored = server.call("GET", "/messages", null);
        assertTrue(stored.contains("my text") && stored.contains(name(url)) && picture.getSendStatus() == Message.MessageSendStatus.SENT);
        assertEquals(3, server.call("GET", "/files/" + name(url), null).length());
    }

    @Test
    public void longPressCopiesSelectedText() throws Exception {
        post(0, CS, CHAT, "Copy me", "{}");
        open();
        touch(view(0, IN), MotionEvent.ACTION_DOWN, 5);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 10));
        touch(view(0, IN), MotionEvent.ACTION_UP, 5);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        TextView copy = (TextView) ((ViewGroup) ((ViewGroup) pop.getContentView()).getChildAt(0)).getChildAt(0);
        assertEquals("Copy", copy.getText().toString());
        copy.performClick();
        assertEquals("Copy me", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString().trim());
        assertFalse(pop.isShowing());
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void scrollToTopPutsHistoryInFrontKeepingPosition() throws Exception {
        for (int i = 0; i < 30; i++) {
            post(i, CS, CHAT, "m" + i, "{}");
        }
        open();
        assertEquals(20, list.getAdapter().getItemCount());
        list.scrollBy(0, -100000);
        int top = list.getLayoutManager().findViewByPosition(1).getTop();
        waitFor(() -> list.getAdapter().getItemCount() == 30 && list.getLayoutManager().findViewByPosition(11) != null);
        assertEquals(top + 28, list.getLayoutManager().findViewByPosition(11).getTop());
        assertEquals("m11", text(11, IN).trim());
        list.scrollToPosition(0);
        waitFor(() -> list.getLayoutManager().findViewByPosition(0) != null);
        assertEquals("m0", text(0, IN).trim());
    }

    private String post(int minute, String source, String type, String content, String extra) throws Exception {
        JSONObject message = new JSONObject(extra).put("timestamp", 1_700_000_000_000L + minute * 60_000L).put("source", source).put("type", type).put("content", content);
        return new JSONObject(server.call("POST", "/messages", message.toString().getBytes())).getString("id");
    }

    private String upload() throws Exception {
        return new JSONObject(server.call("POST", "/upload", new byte[]{1, 2, 3})).getString("url");
    }

    private static String name(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }

    private static String files(String url, String urlCn, String thumbnailUrl, String thumbnailUrlCn) {
        return "{files:[{url:'" + url + "',urlCn:'" + urlCn + "',thumbnailUrl:'" + thumbnailUrl + "',thumbnailUrlCn:'" + thumbnailUrlCn + "'}]}";
    }

    private Message picture() throws Exception {
        File file = new File(activity.getFilesDir(), "shot.png");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        return mine(Message.MessageContentType.PIC, Collections.singletonList(new Message.OriginalMessageContent.Files(file.getPath(), null, null, null, null)));
    }

    private static Message mine(Message.MessageContentType type, List<Message.OriginalMessageContent.Files> files) {
        return new Message(Message.MessageSource.PLAYER, type, new Message.OriginalMessageContent("my text", files, null));
    }

    private void open() throws Exception {
        activity = Robolectric.buildActivity(IMActivity.class).setup().get();
        list = activity.messageRecyclerView;
        waitFor(() -> list.getChildCount() > 0);
    }

    static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private View view(int position, String id) {
        return list.getLayoutManager().findViewByPosition(position).findViewById(ResourceUtil.getId(activity, "t4f_aics_" + id));
    }

    private String text(int position, String id) {
        return ((TextView) view(position, id)).getText().toString();
    }

    private void tap(int position) {
        TextView content = (TextView) view(position, IN);
        Spanned text = (Spanned) content.getText();
        int y = content.getTotalPaddingTop() + content.getLayout().getLineTop(content.getLayout().getLineForOffset(text.getSpanStart(text.getSpans(0, 99, URLSpan.class)[0]))) + 1;
        touch(content, MotionEvent.ACTION_DOWN, y);
        touch(content, MotionEvent.ACTION_UP, y);
    }

    private static void touch(View view, int action, int y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, y, 0));
    }
}
