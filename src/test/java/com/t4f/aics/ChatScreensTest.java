/*
 * Runs IMActivity against a local CustomerServiceServer and follows what taps on messages start.
 * post creates a customer-service message on the server, and open builds the activity and waits
 * until it shows rows. tap, or a click on media, yields the next started intent, and screen builds
 * whatever activity that intent names. Polling goes through IMActivityTest.waitFor, which sleeps
 * while draining the main looper. This lets network results and UI posts complete without the
 * tests knowing their timing.
 */
package com.t4f.aics;

import static com.t4f.aics.IMActivityTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.t4f.aics.ui.activity.IMActivity;
import com.t4f.aics.utils.ConstantUtil;
import com.t4f.aics.utils.ResourceUtil;
import com.t4f.stubs.aics.CustomerServiceServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest {
    private CustomerServiceServer server;
    private IMActivity im;
    private RecyclerView list;

    @Before
    public void start() throws Exception {
        server = new CustomerServiceServer();
        // Points ConstantUtil at this test's server; each test builds IMActivity only after this.
        ConstantUtil.serverUrl = server.url();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void faqLinksOpenServerPages() throws Exception {
        post("CHAT_MESSAGE", "<a href='aics://detail?id=7'>d</a> <a href='aics://list?category=account'>l</a>", null);
        open();
        String detail = shadowOf((WebView) content(screen(tap(0)))).getLastLoadedUrl(), faq = shadowOf((WebView) content(screen(tap(1)))).getLastLoadedUrl();
        assertEquals(server.url() + "/faq/detail?id=7 " + server.url() + "/faq/list?category=account", detail + " " + faq);
        assertTrue(page(detail).contains("<h1>My purchase did not arrive</h1><p>Items arrive within 10 minutes"));
        String accounts = page(faq);
        // The account category list links to entries 3 and 5 but not to entry 7.
        assertTrue(accounts.contains("<a href=\"/faq/detail?id=3\">How do I bind my account?</a>") && accounts.contains("id=5") && !accounts.contains("id=7"));
    }

    @Test
    public void formSubmitCommitsMessageAndReopensReadOnly() throws Exception {
        post("FORM_REQUEST", "<a href='aics://form?id=1'>f</a>", null);
        open();
        Intent intent = tap(0);
        Activity form = screen(intent);
        // The form screen fills its question asynchronously, so the test waits for it before
        // typing an answer.
        waitFor(() -> text(form, "question").equals("What is the order id of the purchase?"));
        ((TextView) view(form, "input")).setText("GPA.42");
        view(form, "submit").performClick();
        waitFor(form::isFinishing);
        // Robolectric doesn't return activity results by itself, so the form's result is handed to
        // the chat screen. The chat screen then adds a second row saying "Submitted successfully".
        shadowOf(im).receiveResult(intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("Submitted successfully", ((TextView) list.getChildAt(1).findViewById(ResourceUtil.getId(im, "t4f_aics_system_message_textview"))).getText().toString());

        // Opening the same form link again shows the committed answer, with both the input and
        // submit disabled.
        Activity committed = screen(tap(0));
        waitFor(() -> text(committed, "input").equals("GPA.42"));
        assertFalse(view(committed, "input").isEnabled() || view(committed, "submit").isEnabled());
    }

    @Test
    public void mediaTapOpensPreviewOnItAndSwipes() throws Exception {
        post("PIC", "", server.url() + "/files/p.png");
        post("PIC", "", server.url() + "/files/q.png");
        post("VIDEO", "1 MB", server.url() + "/files/v.mp4");
        open();
        // Clicking the second picture opens the preview at index 1 of all three media items. The
        // video at index 2 starts only after the pager moves to it.
        list.getChildAt(1).findViewById(ResourceUtil.getId(im, "t4f_aics_incoming_message_img")).performClick();
        ViewPager pager = (ViewPager) content(screen(shadowOf(im).getNextStartedActivity()));
        waitFor(() -> pager.getChildCount() == 3);
        ShadowVideoView video = shadowOf((VideoView) pager.getChildAt(2));
        assertEquals(1, pager.getCurrentItem());
        assertNotEquals(ShadowVideoView.START, video.getCurrentVideoState());
        pager.setCurrentItem(2);
        assertEquals(server.url() + "/files/v.mp4", video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    /**
     * putOpt skips a null value, so "files" is only sent when a file URL is given. The server's
     * reply gives the new message id.
     */
    private String post(String type, String content, String file) throws Exception {
        JSONObject message = new JSONObject().put("source", "CUSTOMER_SERVICE").put("type", type).put("content", content)
                .putOpt("files", file == null ? null : new JSONArray().put(new JSONObject().put("url", file).put("thumbnailUrl", file)));
        return new JSONObject(server.call("POST", "/messages", message.toString().getBytes())).getString("id");
    }

    private void open() throws Exception {
        im = Robolectric.buildActivity(IMActivity.class).setup().get();
        list = im.messageRecyclerView;
        waitFor(() -> list.getChildCount() > 0);
    }

    /**
     * Clicks the link-th URLSpan in the first row's content directly, then returns the intent the
     * chat screen started.
     */
    private Intent tap(int link) {
        TextView content = list.getChildAt(0).findViewById(ResourceUtil.getId(im, "t4f_aics_incoming_message_content"));
        ((Spanned) content.getText()).getSpans(0, content.length(), URLSpan.class)[link].onClick(content);
        return shadowOf(im).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    private static Activity screen(Intent intent) throws Exception {
        return Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    /**
     * Strips the server base URL, leaving the path that server.call expects.
     */
    private String page(String url) throws Exception {
        return server.call("GET", url.substring(server.url().length()), null);
    }

    /**
     * Returns the root view the activity set as its content, such as a WebView or ViewPager.
     */
    private static View content(Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static View view(Activity activity, String id) {
        return activity.findViewById(ResourceUtil.getId(activity, "t4f_aics_form_" + id));
    }

    private static String text(Activity activity, String id) {
        return ((TextView) view(activity, id)).getText().toString();
    }
}
