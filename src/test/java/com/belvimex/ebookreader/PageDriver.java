package com.belvimex.ebookreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belvimex.ebookreader.Activities.MainActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.database.DatabaseHelper;
import database.ReportDatabaseHelper;
import download.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Plays the device and the page's script for MainActivity under Robolectric, whose web view runs
 * no script: messages go to the "NativeBridgeConn" interface as dist/index.html sends them, and
 * answers are read from the javascript: URLs that the app loads.
 */
public class PageDriver {

    private static final Pattern ANSWER = Pattern.compile(
            "javascript:NativeBridge\\.resultForCallback\\(\\s*'?(\\d+)'?\\s*,\\s*\\[(.*)\\]\\)", Pattern.DOTALL);
    /** A script string in single quotes: no quote inside but an escaped one. */
    private static final Pattern QUOTED = Pattern.compile("'((?:[^'\\\\]++|\\\\.)*+)'", Pattern.DOTALL);
    private static final long GB = 1024L * 1024 * 1024;

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebView webView;
    private final Object bridge;
    private int nextCallbackId;

    private PageDriver(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.webView = activity.binding.webView;
        this.bridge = shadowOf(webView).getJavascriptInterface("NativeBridgeConn");
    }

    /** Starts the app with 16 GB free. */
    public static PageDriver start() {
        return start(32 * GB, 16 * GB);
    }

    /**
     * Starts the app as a device would: the data partition's figures registered, the sticky
     * connectivity broadcast in place, and the app's singletons as on a fresh start.
     */
    public static PageDriver start(long totalBytes, long availableBytes) {
        try {
            for (Class<?> helper : new Class<?>[]{DatabaseHelper.class, ReportDatabaseHelper.class}) {
                Field instance = helper.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        RecordingWebView.LOADS.clear();
        ShadowStatFs.registerStats(Environment.getDataDirectory(), (int) (totalBytes / 4096), (int) (availableBytes / 4096),
                (int) (availableBytes / 4096));
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        PageDriver driver = new PageDriver(Robolectric.buildActivity(MainActivity.class).setup());
        driver.idle();
        return driver;
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends a message as the page does, with the next callback id, and returns that id. */
    public int send(String message) throws Exception {
        int callbackId = ++nextCallbackId;
        Method call = bridge.getClass().getMethod("call", String.class, String.class, int.class);
        call.setAccessible(true);
        call.invoke(bridge, new JSONObject(message).optString("method"), DebugLog.encode(message), callbackId);
        idle();
        return callbackId;
    }

    /** The first answer under callbackId that meets until, waiting up to 20 s for it. */
    public JSONObject await(int callbackId, Predicate<JSONObject> until) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            for (JSONObject answer : answers(callbackId)) {
                if (until.test(answer)) {
                    return answer;
                }
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no such answer under " + callbackId + ": " + answers(callbackId));
            }
            Thread.sleep(20);
        }
    }

    public JSONObject answer(int callbackId) throws Exception {
        return await(callbackId, answer -> true);
    }

    /** Stores the user reader1 (account acc-1) as the page does at sign-in, and returns the answer. */
    public JSONObject signIn(String displayName, String jwt) throws Exception {
        return call("{\"method\":\"storeUserDetails\",\"user\":{\"username\":\"reader1\",\"oupId\":\"acc-1\",\"role\":\"student\","
                + "\"jwt\":\"" + jwt + "\",\"accessKey\":\"ak\",\"secretKey\":\"sk\",\"securityToken\":\"st\",\"orgId\":[\"org1\"],"
                + "\"licenses\":[{\"id\":\"L1\"}],\"level\":2,\"displayName\":\"" + displayName + "\"}}");
    }

    /** Sends a message and returns its first answer. */
    public JSONObject call(String message) throws Exception {
        return answer(send(message));
    }

    public List<JSONObject> answers(int callbackId) throws JSONException {
        List<JSONObject> answers = new ArrayList<>();
        for (String url : new ArrayList<>(RecordingWebView.LOADS)) {
            Matcher matcher = ANSWER.matcher(url);
            if (matcher.matches() && Integer.parseInt(matcher.group(1)) == callbackId) {
                answers.add(parse(matcher.group(2)));
            }
        }
        return answers;
    }

    /** One answer as the page reads it: an object, JSON text, encoded JSON text or a JSON string literal. */
    static JSONObject parse(String payload) throws JSONException {
        String text = payload.trim();
        if (text.startsWith("'")) {
            Matcher quoted = QUOTED.matcher(text);
            if (!quoted.matches()) {
                throw new JSONException("not one script string: " + text);
            }
            text = quoted.group(1).replaceAll("\\\\(.)", "$1").trim();
        } else if (text.startsWith("\"")) {
            text = (String) new JSONTokener(text).nextValue();
        }
        return new JSONObject(text.startsWith("{") ? text : DebugLog.decode(text));
    }

    /** Sets the device's connectivity and sends CONNECTIVITY_ACTION as the system does. */
    public void setOnline(boolean online) {
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /** Navigates the web view to url; its WebViewClient decides whether the web view loads it. */
    public void open(String url) {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request)) {
            webView.loadUrl(url);
        }
        idle();
    }

    /** Presses back: a showing dialog gets it, else the activity. */
    public void back() {
        Dialog dialog = showingDialog();
        if (dialog != null) {
            dialog.onBackPressed();
        } else {
            activity.getOnBackPressedDispatcher().onBackPressed();
        }
        idle();
    }

    /** Presses the showing dialog's positive or negative button. */
    public void press(boolean positive) {
        ((AlertDialog) showingDialog()).getButton(positive ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
    }

    /** The showing dialog's message, or null when no dialog shows; empty for a dialog without one. */
    public static String dialogMessage() {
        Dialog dialog = showingDialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return dialog == null ? null : message == null ? "" : message.getText().toString();
    }

    public static Dialog showingDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }
}
