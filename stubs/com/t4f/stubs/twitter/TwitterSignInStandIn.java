// Stands in for Twitter's OAuth 2 authorization and token servers and the phone's browser, under
// Robolectric. Run with @Config(shadows = TwitterSignInStandIn.TokenEndpoint.class): AppAuth's token
// request then lands here, never at Twitter.
package com.t4f.stubs.twitter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;

import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class TwitterSignInStandIn {
    private static TwitterSignInStandIn current;
    /** Authorization codes issued and not yet redeemed: client id, redirect uri, code challenge, expiry. */
    private final Map<String, String[]> codes = new HashMap<>();
    /** Access tokens issued, with the client id each was issued to. */
    public final Map<String, String> tokens = new HashMap<>();
    private final long codeLifetimeMs;

    public TwitterSignInStandIn(long codeLifetimeMs) {
        this.codeLifetimeMs = codeLifetimeMs;
        current = this;
        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.android.chrome";
        browser.versionName = "100";
        browser.signatures = new Signature[] {new Signature("00")};
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = browser.packageName;
        info.activityInfo.name = "Main";
        info.filter = new IntentFilter(Intent.ACTION_VIEW);
        info.filter.addCategory(Intent.CATEGORY_BROWSABLE);
        info.filter.addDataScheme("http");
        info.filter.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                Uri.fromParts("http", "", null)).addCategory(Intent.CATEGORY_BROWSABLE), info);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The user allows or denies the authorization page that AppAuth opened; the browser follows the redirect. */
    public void answer(boolean allow) throws Exception {
        ActivityController<AuthorizationManagementActivity> flow =
                Robolectric.buildActivity(AuthorizationManagementActivity.class, next()).setup();
        Uri page = next().getData();
        Uri.Builder back = Uri.parse(page.getQueryParameter("redirect_uri")).buildUpon()
                .appendQueryParameter("state", page.getQueryParameter("state"));
        if (allow && "code".equals(page.getQueryParameter("response_type"))) {
            String code = UUID.randomUUID().toString();
            codes.put(code, new String[] {page.getQueryParameter("client_id"), page.getQueryParameter("redirect_uri"),
                    page.getQueryParameter("code_challenge"), "" + (System.currentTimeMillis() + codeLifetimeMs)});
            back.appendQueryParameter("code", code);
        } else {
            back.appendQueryParameter("error", "access_denied").appendQueryParameter("error_description", "The user denied access.");
        }
        start(new Intent(Intent.ACTION_VIEW, back.build()).addCategory(Intent.CATEGORY_BROWSABLE));
        flow.pause().newIntent(next()).resume();
        start(next());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void start(Intent intent) throws Exception {
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).create();
    }

    private synchronized String token(Uri form) throws Exception {
        String[] issued = codes.remove(form.getQueryParameter("code"));
        String verifier = form.getQueryParameter("code_verifier");
        if (issued == null || !"authorization_code".equals(form.getQueryParameter("grant_type"))
                || !issued[0].equals(form.getQueryParameter("client_id")) || !issued[1].equals(form.getQueryParameter("redirect_uri"))
                || verifier == null || !issued[2].equals(Base64.getUrlEncoder().withoutPadding().encodeToString(
                        MessageDigest.getInstance("SHA-256").digest(verifier.getBytes())))
                || System.currentTimeMillis() >= Long.parseLong(issued[3])) {
            return "{\"error\":\"invalid_request\",\"error_description\":\"Value passed for the authorization code was invalid.\"}";
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, issued[0]);
        return "{\"token_type\":\"bearer\",\"expires_in\":7200,\"access_token\":\"" + token + "\"}";
    }

    @Implements(DefaultConnectionBuilder.class)
    public static class TokenEndpoint {
        @Implementation
        protected HttpURLConnection openConnection(Uri uri) throws IOException {
            return current.new Exchange(new URL(uri.toString()));
        }
    }

    /** One token request, answered in memory: form in, JSON out. */
    private class Exchange extends HttpURLConnection {
        private final ByteArrayOutputStream form = new ByteArrayOutputStream();
        private String answer;

        Exchange(URL url) {
            super(url);
        }

        @Override
        public int getResponseCode() throws IOException {
            try {
                answer = answer != null ? answer : token(Uri.parse("?" + form));
            } catch (Exception e) {
                throw new IOException(e);
            }
            return answer.contains("\"error\"") ? 400 : 200;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return new ByteArrayInputStream(answer.getBytes());
        }

        @Override
        public InputStream getErrorStream() {
            return new ByteArrayInputStream(answer.getBytes());
        }

        @Override
        public OutputStream getOutputStream() {
            return form;
        }

        @Override
        public void connect() {
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }
}
