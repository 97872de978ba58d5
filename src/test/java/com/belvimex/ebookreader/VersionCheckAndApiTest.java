/*
 * Robolectric tests of the app's start-up version check, its back-press dialog and its web API
 * calls, run against a local HTTPS server on port 18443 that serves a temporary folder. The server
 * is started before each test and stopped after it, and its keystore path and password come from
 * the system properties stub.keystore and stub.password. startWithVersion writes version.json
 * before it starts the app, then waits for the check to end and returns the dialog text. The tests
 * answer that dialog with press(true) or press(false). The app field is replaced on each start.
 */
package com.belvimex.ebookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;

import com.sun.net.httpserver.HttpsServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import backend.BackendStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 6: the version check at start, back press and the page's web API calls, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckAndApiTest {

    /**
     * Each test gets a fresh folder, so version.json and posted notes never carry over from one
     * test to the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpsServer backend;
    private PageDriver app;

    @Before
    public void startBackend() throws Exception {
        // The API test's absolute URL depends on this port.
        backend = BackendStub.start(18443, folder.getRoot().toPath(), Paths.get(System.getProperty("stub.keystore")),
                System.getProperty("stub.password"));
    }

    @After
    public void stopBackend() {
        backend.stop(0);
    }

    /** Starts the app with the given version document served, and waits for its version check to end. */
    private String startWithVersion(String version, String status, boolean forceUpdate) throws Exception {
        // forceUpdate goes in unquoted as a JSON boolean; ("3.0.0","active",true) gives
        // {"data":{"version":"3.0.0","status":"active","forceUpdate":true}}.
        Files.write(folder.getRoot().toPath().resolve("version.json"), ("{\"data\":{\"version\":\"" + version + "\",\"status\":\""
                + status + "\",\"forceUpdate\":" + forceUpdate + "}}").getBytes(StandardCharsets.UTF_8));
        app = PageDriver.start();
        // A one-element array lets the anonymous task set a flag, since captured locals must be
        // effectively final.
        boolean[] done = {false};
        // AsyncTasks run one after another: this one ends after the app's version check.
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... nothing) {
                return null;
            }

            protected void onPostExecute(Void nothing) {
                done[0] = true;
            }
        }.execute();
        // onPostExecute runs on the main looper, so app.idle() must run between sleeps or the flag
        // is never set.
        while (!done[0]) {
            app.idle();
            Thread.sleep(20);
        }
        // Gives null when no dialog is shown.
        return PageDriver.dialogMessage();
    }

    private void assertStoreOpened() {
        Intent store = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().contains("id=com.belvimex.ebookreader"));
    }

    @Test
    public void aNewerVersionOffersTheUpdate() throws Exception {
        // Version 2.0.6 offers this update, while 2.0.5 below shows nothing.
        assertTrue(startWithVersion("2.0.6", "active", false).startsWith("There is an update to the app available"));
        app.press(true);
        assertStoreOpened();

        // This is a second start with the same document, so the declining answer can be checked.
        startWithVersion("2.0.6", "active", false);
        app.press(false);
        assertNull(PageDriver.showingDialog());
        assertFalse(app.activity.isFinishing());
    }

    @Test
    public void aForcedUpdateClosesTheAppUnlessTheUserUpgrades() throws Exception {
        assertTrue(startWithVersion("3.0.0", "active", true).startsWith("There is an essential upgrade"));
        app.press(false);
        assertTrue(app.activity.isFinishing());

        startWithVersion("3.0.0", "active", true);
        app.press(true);
        assertStoreOpened();
        // Upgrading also sends the web view to the bundled loading page.
        assertEquals("file:///android_asset/loading/index.html", shadowOf(app.webView).getLastLoadedUrl());
    }

    @Test
    public void theSameVersionAnInactiveOneOrAFailedFetchShowNothing() throws Exception {
        assertNull(startWithVersion("2.0.5", "active", false));
        assertNull(startWithVersion("2.0.6", "inactive", false));
        // With the server stopped, the fetch fails, so a version that would otherwise offer an
        // update must show nothing.
        backend.stop(0);
        assertNull(startWithVersion("2.0.6", "active", false));
    }

    @Test
    public void backAsksToLogOutAndYesClosesTheApp() throws Exception {
        app = PageDriver.start();
        app.back();
        assertTrue(PageDriver.dialogMessage().startsWith("You are about to close and log out"));
        app.press(false);
        assertFalse(app.activity.isFinishing());

        app.back();
        app.press(true);
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void webApiCallsReachTheBackendOnlineAndAnswerOfflineWhenNot() throws Exception {
        app = PageDriver.start();
        // The server stores a POST body at its path and echoes it back, so the result equals the
        // body sent.
        JSONObject posted = app.call("{\"method\":\"commonAPICallBack\",\"data\":{\"url\":\"notes/n1.json\",\"method\":\"POST\","
                + "\"headers\":{\"Content-Type\":\"application/json\"},\"body\":\"{\\\"text\\\":\\\"hi\\\"}\"}}");
        assertEquals("{\"text\":\"hi\"}", posted.getString("result"));
        // A GET on the absolute URL reads back the same stored file, which shows the relative URL
        // was sent to this server.
        JSONObject read = app.call("{\"method\":\"commonAPICallBack\",\"data\":{\"url\":\"https://localhost:18443/notes/n1.json\"}}");
        assertEquals("{\"text\":\"hi\"}", read.getString("result"));

        // While offline, the call answers "offline" and does not reach the server.
        app.setOnline(false);
        assertEquals("offline", app.call("{\"method\":\"commonAPICallBack\",\"data\":{\"url\":\"notes/n1.json\"}}").getString("result"));
    }
}
