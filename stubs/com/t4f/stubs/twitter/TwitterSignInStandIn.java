// Stands in for Twitter's OAuth 2 authorization and token servers and the browser, under Robolectric.
// Run with @Config(shadows = TwitterSignInStandIn.TokenEndpoint.class): AppAuth's token requests land here.
package com.t4f.stubs.twitter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.content.pm.*;
import android.net.Uri;

import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class TwitterSignInStandIn {
    private static TwitterSignInStandIn current;
    /** Unredeemed codes: client id, redirect uri, expiry time. */
    private final Map<String, String[]> codes = new HashMap<>();
    /** Issued tokens: client id of each. */
    public final Map<String, String> tokens = new HashMap<>();
    /** Confidential clients' secrets: their token requests must carry them (HTTP Basic). */
    public final Map<String, String> secrets = new HashMap<>();
    private final long codeLifetimeMs;

    public TwitterSignInStandIn(long codeLifetimeMs) throws Exception {
        this.codeLifetimeMs = codeLifetimeMs;
        current = this;
        ComponentName browser = new ComponentName("com.android.chrome", "Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(browser);
        pm.addIntentFilterForActivity(browser, filter);
        pm.getInternalMutablePackageInfo(browser.getPackageName()).signatures = new Signature[] {new Signature("00")};
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The user allows or denies the page AppAuth opened; the browser follows the redirect. */
    public void answer(boolean allow) throws Exception {
        ActivityController<?> flow = Robolectric.buildActivity(AuthorizationManagementActivity.class, next()).setup();
        Uri page = next().getData();
        String redirect = page.getQueryParameter("redirect_uri");
        Uri.Builder back = Uri.parse(redirect).buildUpon().appendQueryParameter("state", page.getQueryParameter("state"));
        if (allow) {
            String code = UUID.randomUUID().toString();
            codes.put(code, new String[] {page.getQueryParameter("client_id"), redirect, "" + (System.currentTimeMillis() + codeLifetimeMs)});
            back.appendQueryParameter("code", code);
        } else {
            back.appendQueryParameter("error", "access_denied").appendQueryParameter("error_description", "Access denied.");
        }
        start(new Intent(Intent.ACTION_VIEW, back.build()).addCategory(Intent.CATEGORY_BROWSABLE));
        flow.pause().newIntent(next()).resume();
        start(next());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ShadowLooper.idleMainLooper();
    }

    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void start(Intent intent) throws Exception {
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).create();
    }

    private String token(Uri form, String authorization) {
        String client = form.getQueryParameter("client_id"), secret = null;
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] pair = new String(Base64.getDecoder().decode(authorization.substring(6))).split(":", 2);
            client = URLDecoder.decode(pair[0], StandardCharsets.UTF_8);
            secret = URLDecoder.decode(pair[1], StandardCharsets.UTF_8);
        }
        if (!Objects.equals(secrets.get(client), secret)) {
            return "{\"error\":\"invalid_client\",\"error_description\":\"Client authentication failed.\"}";
        }
        String[] issued = codes.remove(form.getQueryParameter("code"));
        if (issued == null || !issued[0].equals(client)
                || !issued[1].equals(form.getQueryParameter("redirect_uri")) || System.currentTimeMillis() >= Long.parseLong(issued[2])) {
            return "{\"error\":\"invalid_request\",\"error_description\":\"Unknown or expired code.\"}";
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, issued[0]);
        return "{\"token_type\":\"bearer\",\"access_token\":\"" + token + "\"}";
    }

    @Implements(DefaultConnectionBuilder.class)
    public static class TokenEndpoint {
        @Implementation
        protected HttpURLConnection openConnection(Uri uri) throws IOException {
            // AppAuth's DefaultConnectionBuilder accepts only https URIs and opens a real
            // connection with timeouts. Here any scheme is accepted and nothing is opened: the
            // request goes to an Exchange of the most recently built TwitterSignInStandIn, which
            // answers it in memory.
            return current.new Exchange(new URL(uri.toString()));
        }
    }

    /** One token request, answered in memory: form in, JSON out. */
    private class Exchange extends HttpURLConnection {
        private final ByteArrayOutputStream form = new ByteArrayOutputStream();
        private String answer;

        Exchange(URL url) { super(url); }

        @Override
        public int getResponseCode() {
            answer = answer != null ? answer : token(Uri.parse("?" + form), getRequestProperty("Authorization"));
            return answer.startsWith("{\"error") ? 400 : 200;
        }

        @Override public InputStream getInputStream() { return new ByteArrayInputStream(answer.getBytes()); }
        @Override public InputStream getErrorStream() { return getInputStream(); }
        @Override public OutputStream getOutputStream() { return form; }
        /**
         * Unlike a real HttpURLConnection, connect does nothing, and getResponseCode builds the
         * answer from the written form and the Authorization header, so no request leaves the
         * process.
         */
        @Override public void connect() {}
        @Override public void disconnect() {}
        @Override public boolean usingProxy() { return false; }
    }
}
