/*
 * Runs a chat screen backed by an HTTP server. Messages live in one list that is also handed to
 * the RecyclerView adapter, and every server call goes through request, which works on one
 * background thread in queue order and returns parsed JSON, or null, on the UI thread. Opening
 * loads the newest page, and scrolling up past the top fetches older pages before the first row's
 * id. Sending, file upload, log upload and rating first show or target a row, then update it from
 * the reply. Replies carrying a system message are appended as new rows, and each request adds a
 * line to a log file that uploadClientLogFile sends.
 */
package com.t4f.aics.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.t4f.aics.adapter.MessageRecyclerAdapter;
import com.t4f.aics.bean.Message;
import com.t4f.aics.bean.RechargeRecordBean;
import com.t4f.aics.utils.ConstantUtil;
import com.t4f.aics.utils.ResourceUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The customer-service chat. It talks to the server at ConstantUtil.serverUrl:
 * GET /messages?limit=N[&before=id] -> {"messages": [...]} (oldest first), POST /messages (a message) -> the stored
 * message, POST /upload?name=n (bytes) -> {"url"}, POST /log?messageId=id (log text) and
 * POST /rating?messageId=id&score=s -> the system message that follows.
 */
public class IMActivity extends Activity {
    /**
     * Given to the adapter as the request code; onActivityResult acts only on results carrying
     * this code.
     */
    public static final int IM_REQUEST_CODE = 1001;
    private static final int PAGE_SIZE = 20;
    /**
     * Static, so every instance and FormCreateActivity share this one thread, and requests run one
     * at a time in the order they were queued.
     */
    private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor();
    public RecyclerView messageRecyclerView;
    private MessageRecyclerAdapter adapter;
    /**
     * The same list object is given to the adapter and to setData; rows are changed here and the
     * adapter is then notified.
     */
    private final List<Message> messages = new ArrayList<>();
    /**
     * Set while a history page is in flight, so repeated scroll events queue only one request.
     */
    private boolean loadingHistory;
    /**
     * Set only when a successful history reply is empty; a failed reply leaves it false, so a
     * later scroll retries.
     */
    private boolean noMoreHistory;

    /** The outcome of sendMessage: whether the server took the message. */
    public interface MessageSendCallback {
        void onResult(Message message, boolean success);
    }

    /**
     * Callback for request; json is null when the call failed or the status was not 200.
     */
    interface Response {
        void on(JSONObject json);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayout(this, "t4f_aics_activity_im"));
        messageRecyclerView = findViewById(ResourceUtil.getId(this, "t4f_aics_im_message_list"));
        messageRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MessageRecyclerAdapter(this, messages, IM_REQUEST_CODE);
        messageRecyclerView.setAdapter(adapter);
        messageRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // A negative dy is an upward scroll, and canScrollVertically(-1) being false means
                // the top of the list is reached.
                if (dy < 0 && !recyclerView.canScrollVertically(-1)) {
                    loadHistory();
                }
            }
        });
        // If the first load fails, the list stays empty. This also keeps loadHistory from running,
        // since it needs a first message id.
        request(this, "GET", "/messages?limit=" + PAGE_SIZE, null, json -> {
            if (json != null) {
                messages.clear();
                messages.addAll(parseList(json));
                adapter.setData(messages);
                scrollToEnd();
            }
        });
    }

    private void loadHistory() {
        // An empty list has no oldest id to page before, so history waits until the first load
        // succeeds.
        if (loadingHistory || noMoreHistory || messages.isEmpty()) {
            return;
        }
        loadingHistory = true;
        // Asks for up to PAGE_SIZE messages before the id of the first row. For example, with rows
        // 41 to 60 shown, the call asks for up to 20 before 41.
        request(this, "GET", "/messages?limit=" + PAGE_SIZE + "&before=" + messages.get(0).getMessageId(), null, json -> {
            loadingHistory = false;
            List<Message> older = json == null ? new ArrayList<>() : parseList(json);
            noMoreHistory = json != null && older.isEmpty();
            if (!older.isEmpty()) {
                // The current top of the row at position 1 is passed with the older rows, or 0
                // when that row is not laid out.
                View next = messageRecyclerView.getLayoutManager().findViewByPosition(1);
                adapter.addHistoryData(older, next == null ? 0 : next.getTop());
            }
        });
    }

    public void sendMessage(Message message, MessageSendCallback callback) {
        // The row appears at once in the sending state, before the server answers.
        show(message);
        byte[] body = null;
        // If serialising fails, body stays null and the POST is sent without a body.
        try {
            body = toJson(message).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(this, "POST", "/messages", body, json -> {
            // The server's id is stored only on success, and the callback's success flag is simply
            // json != null.
            if (json != null) {
                message.setMessageId(json.optString("id"));
            }
            callback.onResult(message, json != null);
        });
    }

    public void handleMessageSendResult(Message message, boolean success) {
        // Only sets the status and redraws every row; the message must already be in the list to
        // be seen.
        message.setSendStatus(success ? Message.MessageSendStatus.SENT : Message.MessageSendStatus.FAILED);
        adapter.notifyDataSetChanged();
    }

    /** Uploads the picture or video at localPath, then sends message with the URL it got. */
    public void uploadFile(String localPath, Message message) {
        // The row shows as sending during the upload. sendMessage later calls show again, finds
        // the row already listed, and so keeps its first timestamp.
        show(message);
        File file = new File(localPath);
        // readFile returns null when the file cannot be read, and request then sends no body.
        request(this, "POST", "/upload?name=" + Uri.encode(file.getName()), readFile(file), json -> {
            if (json == null) {
                handleMessageSendResult(message, false);
                return;
            }
            String url = json.optString("url");
            // All four URL fields of the first file get the same uploaded URL.
            message.getMessageContent().getFiles().get(0).setUrls(url, url, url, url);
            // Both the upload failure path and this send end in handleMessageSendResult, which
            // marks the row SENT or FAILED.
            sendMessage(message, this::handleMessageSendResult);
        });
    }

    /** Sends the client's log (this screen's own request log); message's link then turns to "sent". */
    public void uploadClientLogFile(Message message) {
        // The file is read on the calling thread before the request is queued. It therefore holds
        // lines only for requests that had already finished, not for this one.
        request(this, "POST", "/log?messageId=" + message.getMessageId(), readFile(logFile(this)), json -> {
            if (json != null) {
                // Marks the link committed, then appends the server's reply as a new row;
                // addSystemRow notifies the adapter, so both changes show.
                message.setFormCommitted(true);
                addSystemRow(json);
            }
        });
    }

    /** A dialog at the bottom with scores 1 to 5; the chosen one goes to the server. */
    public void showBottomDialog(Message message) {
        Dialog dialog = new Dialog(this);
        dialog.setTitle(ResourceUtil.getString(this, "t4f_aics_evaluate_dialog_title"));
        LinearLayout scores = new LinearLayout(this);
        for (int i = 1; i <= 5; i++) {
            // Copies i because the click lambda needs an effectively final value; each button
            // keeps its own score from 1 to 5.
            int score = i;
            Button button = new Button(this);
            button.setText(String.valueOf(score));
            button.setOnClickListener(v -> {
                dialog.dismiss();
                // The empty body still turns on output, so the rating goes out as a POST with
                // zero-length content.
                request(this, "POST", "/rating?messageId=" + message.getMessageId() + "&score=" + score, new byte[0], json -> {
                    if (json != null) {
                        addSystemRow(json);
                    }
                });
            });
            // Zero width with weight 1 splits the row evenly among the five buttons.
            scores.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        dialog.setContentView(scores);
        Window window = dialog.getWindow();
        // These window settings pin the dialog to the bottom of the screen at full width.
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    /** A submitted form (FormCreateActivity) commits its message and adds a FORM row. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from other request codes, cancelled results and results without data are
        // ignored.
        if (requestCode != IM_REQUEST_CODE || resultCode != RESULT_OK || data == null) {
            return;
        }
        // Every message with the returned id is marked, not just the first. A null id matches only
        // messages whose id is also null.
        for (Message message : messages) {
            if (TextUtils.equals(message.getMessageId(), data.getStringExtra("message_id_with_form"))) {
                message.setFormCommitted(true);
            }
        }
        try {
            // The FORM row is built locally in the same JSON shape the server sends, so fromJson
            // can parse it.
            addSystemRow(new JSONObject().put("source", "EXTRA").put("type", "FORM").put("timestamp", System.currentTimeMillis()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void show(Message message) {
        // A resend of a message already in the list only resets its status. A new message gets the
        // current time and goes to the end.
        message.setSendStatus(Message.MessageSendStatus.SENDING);
        if (!messages.contains(message)) {
            message.setTimestamp(System.currentTimeMillis());
            messages.add(message);
            scrollToEnd();
        }
        adapter.notifyDataSetChanged();
    }

    private void addSystemRow(JSONObject json) {
        messages.add(fromJson(json));
        adapter.notifyDataSetChanged();
        scrollToEnd();
    }

    private void scrollToEnd() {
        if (!messages.isEmpty()) {
            messageRecyclerView.scrollToPosition(messages.size() - 1);
        }
    }

    /**
     * Runs the request off the UI thread, logs it, and hands the JSON answer, or null on any failure, to
     * activity's UI thread.
     */
    static void request(Activity activity, String method, String path, byte[] body, Response response) {
        // The address is fixed when the call is made, so a later change to serverUrl does not
        // affect requests already queued.
        String address = ConstantUtil.serverUrl + path;
        NETWORK.execute(() -> {
            JSONObject json = null;
            String outcome;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                connection.setRequestMethod(method);
                // Only a non-null body turns on output; GET calls pass null.
                if (body != null) {
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body);
                    }
                }
                int code = connection.getResponseCode();
                outcome = String.valueOf(code);
                // Any status other than 200, including other 2xx codes, leaves json null, so
                // callers treat it as a failure.
                if (code == HttpURLConnection.HTTP_OK) {
                    json = new JSONObject(new String(read(connection.getInputStream()), StandardCharsets.UTF_8));
                }
            } catch (IOException | JSONException e) {
                // Network and parse errors record the exception text as the outcome in place of a
                // status code.
                outcome = e.toString();
            }
            // For example, a POST to /messages answered with 200 logs "POST /messages -> 200"; the
            // server address is not part of the line.
            log(activity, method + " " + path + " -> " + outcome);
            // Copied into a final local because the lambda cannot capture json, which is assigned
            // more than once.
            JSONObject answer = json;
            // The callback runs on the UI thread, so it can touch views and the message list
            // directly.
            activity.runOnUiThread(() -> response.on(answer));
        });
    }

    private static File logFile(Context context) {
        return new File(context.getFilesDir(), "t4f_aics_client.log");
    }

    private static void log(Context context, String line) {
        // The true flag appends, so the file grows by one timestamped line per request.
        try (FileWriter writer = new FileWriter(logFile(context), true)) {
            writer.write(System.currentTimeMillis() + " " + line + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static byte[] readFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return read(in);
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies in chunks of up to 8192 bytes until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static List<Message> parseList(JSONObject json) {
        List<Message> list = new ArrayList<>();
        JSONArray array = json.optJSONArray("messages");
        // A missing messages array yields an empty list instead of an error.
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(fromJson(array.optJSONObject(i)));
        }
        return list;
    }

    private static Message fromJson(JSONObject json) {
        List<Message.OriginalMessageContent.Files> files = null;
        JSONArray array = json.optJSONArray("files");
        if (array != null) {
            files = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject f = array.optJSONObject(i);
                files.add(new Message.OriginalMessageContent.Files(null, f.optString("url"), f.optString("urlCn"), f.optString("thumbnailUrl"), f.optString("thumbnailUrlCn")));
            }
        }
        JSONObject r = json.optJSONObject("record");
        RechargeRecordBean.RecordsList record = r == null ? null : new RechargeRecordBean.RecordsList(r.optString("rechargeTime"), r.optString("orderId"), r.optString("giftName"), r.optString("currency"), r.optString("payPrice"), r.optString("shipStatus"));
        // source and type must match enum constant names exactly; a missing or unknown one makes
        // valueOf throw.
        Message message = new Message(Message.MessageSource.valueOf(json.optString("source")), Message.MessageContentType.valueOf(json.optString("type")), new Message.OriginalMessageContent(json.optString("content"), files, record));
        // Missing fields fall back to the opt defaults: an empty id, timestamp 0 and committed
        // false.
        message.setMessageId(json.optString("id"));
        message.setTimestamp(json.optLong("timestamp"));
        message.setFormCommitted(json.optBoolean("committed"));
        return message;
    }

    private static JSONObject toJson(Message message) throws JSONException {
        Message.OriginalMessageContent content = message.getMessageContent();
        // Uses the same keys fromJson reads, except for the id and the committed flag, which are
        // not sent.
        JSONObject json = new JSONObject().put("source", message.getMessageSource().name()).put("type", message.getContentType().name())
                .put("content", content.getContent()).put("timestamp", message.getTimestamp());
        if (content.getFiles() != null) {
            JSONArray files = new JSONArray();
            for (Message.OriginalMessageContent.Files f : content.getFiles()) {
                files.put(new JSONObject().put("url", f.getUrl()).put("urlCn", f.getUrlCn()).put("thumbnailUrl", f.getThumbnailUrl()).put("thumbnailUrlCn", f.getThumbnailUrlCn()));
            }
            json.put("files", files);
        }
        RechargeRecordBean.RecordsList r = content.getFeedRechargeRecord();
        if (r != null) {
            json.put("record", new JSONObject().put("rechargeTime", r.getRechargeTime()).put("orderId", r.getOrderId()).put("giftName", r.getGiftName())
                    .put("currency", r.getCurrency()).put("payPrice", r.getPayPrice()).put("shipStatus", r.getShipStatus()));
        }
        return json;
    }
}
