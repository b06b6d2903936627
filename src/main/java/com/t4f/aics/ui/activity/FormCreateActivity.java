/*
 * Lets the user view and answer a server-held form tied to one chat message. onCreate builds one
 * request path from the link's id and the message id, fills title, question and prior answer from
 * a GET, and disables editing when the intent marks the form committed. A submit POSTs the typed
 * text as UTF-8 to the same path. On success it returns the message id only when the chat screen
 * started this one, then closes.
 */
package com.t4f.aics.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.t4f.aics.utils.ResourceUtil;

import java.nio.charset.StandardCharsets;

/**
 * The form an aics://form?id=i link names: GET /form?id=i&messageId=m gives its title, question and the answer
 * already given; a submit POSTs the answer to /form?id=i&messageId=m and hands the message id back to IMActivity.
 */
public class FormCreateActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayout(this, "t4f_aics_activity_form_create"));
        TextView question = findViewById(ResourceUtil.getId(this, "t4f_aics_form_question"));
        EditText input = findViewById(ResourceUtil.getId(this, "t4f_aics_form_input"));
        Button submit = findViewById(ResourceUtil.getId(this, "t4f_aics_form_submit"));
        String messageId = getIntent().getStringExtra("message_id_with_form");
        // Both values are URL-encoded, so an id such as a&b stays one parameter value instead of
        // splitting the query.
        String path = "/form?id=" + Uri.encode(Uri.parse(getIntent().getStringExtra("url")).getQueryParameter("id")) + "&messageId=" + Uri.encode(messageId);
        boolean committed = getIntent().getBooleanExtra("form_is_committed", false);
        input.setEnabled(!committed);
        submit.setEnabled(!committed);
        // A failed GET returns null and leaves the fields empty, but submitting still works.
        IMActivity.request(this, "GET", path, null, json -> {
            if (json != null) {
                setTitle(json.optString("title"));
                question.setText(json.optString("question"));
                input.setText(json.optString("answer"));
            }
        });
        submit.setOnClickListener(v -> IMActivity.request(this, "POST", path, input.getText().toString().getBytes(StandardCharsets.UTF_8), json -> {
            // A null reply means the POST failed, so the screen stays open with a toast and the
            // typed answer is kept.
            if (json == null) {
                Toast.makeText(this, ResourceUtil.getString(this, "t4f_aics_submit_failed"), Toast.LENGTH_SHORT).show();
                return;
            }
            if (getIntent().getBooleanExtra("is_from_im_activity", false)) {
                setResult(RESULT_OK, new Intent().putExtra("message_id_with_form", messageId));
            }
            finish();
        }));
    }
}
