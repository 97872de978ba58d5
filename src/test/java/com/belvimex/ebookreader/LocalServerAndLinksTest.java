/*
 * Checks the app's local HTTP server on port 8080 and how the web view's client routes links. The
 * server serves packaged assets and files under the app's files directory by their path, and
 * answers 404 for anything missing. Some pages are handed to the outside browser when online and
 * dropped when offline, while others load inside the web view.
 */
package com.belvimex.ebookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 5: the local web server and the external pages. */
@RunWith(RobolectricTestRunner.class)
public class LocalServerAndLinksTest {

    /**
     * The server exists only while an app is running, so each test starts one before asking.
     */
    private static HttpURLConnection get(String path) throws Exception {
        return (HttpURLConnection) new URL("http://localhost:8080" + path).openConnection();
    }

    private static String body(String path) throws Exception {
        try (InputStream in = get(path).getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void theServerAnswersAssetsAndBookFilesByTheirPathAndElse404() throws Exception {
        PageDriver app = PageDriver.start();
        // Book files are requested by their absolute path, so the page is written under the app's
        // files directory first.
        File page = new File(app.activity.getFilesDir(), "books/acc-1/b1_fixed/OEBPS/page1.xhtml");
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), "<p>page one</p>".getBytes(StandardCharsets.UTF_8));

        assertTrue(body("/android_asset/dist/index.html").contains("NativeBridgeConn.call"));
        assertEquals("<p>page one</p>", body(page.getPath()));
        // A missing asset and a missing book file both answer 404 rather than an empty body.
        assertEquals(404, get("/android_asset/no/such.html").getResponseCode());
        assertEquals(404, get(page.getPath() + ".missing").getResponseCode());
    }

    @Test
    public void listedPagesOpenInTheBrowserOnlineAndAreSwallowedOfflineWhileOthersLoadHere() {
        PageDriver app = PageDriver.start();
        // Kept to show that a page handed elsewhere leaves the web view on its home page.
        String home = shadowOf(app.webView).getLastLoadedUrl();

        app.open("https://www.publisher.example/privacy");
        Intent browser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.publisher.example/privacy", browser.getDataString());
        assertEquals(home, shadowOf(app.webView).getLastLoadedUrl());

        // Offline, the same kind of page starts no activity and is not loaded either.
        app.setOnline(false);
        app.open("https://support.bookapp.example/");
        assertNull(shadowOf(app.activity).getNextStartedActivity());
        assertEquals(home, shadowOf(app.webView).getLastLoadedUrl());

        // A page the client does not claim loads in the web view even while offline.
        app.open("https://example.org/help");
        assertEquals("https://example.org/help", shadowOf(app.webView).getLastLoadedUrl());
    }
}
