/*
 * Starts the app through PageDriver and checks three things. The first page the web view loads
 * must come from the local server. The web view's file-access and mixed-content settings must be
 * restrictive. Opening the book database must produce every expected table.
 */
package com.belvimex.ebookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.webkit.WebSettings;

import java.util.HashSet;
import java.util.Set;

import app.database.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startLoadsTheHomePageAndCreatesTheSchema() {
        PageDriver app = PageDriver.start();

        // The home page is loaded over http from localhost port 8080, not from a file URL.
        assertEquals("http://localhost:8080/android_asset/dist/index.html", RecordingWebView.LOADS.get(0));
        WebSettings settings = app.webView.getSettings();
        assertFalse(settings.getAllowFileAccessFromFileURLs());
        assertFalse(settings.getAllowUniversalAccessFromFileURLs());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        Set<String> tables = new HashSet<>();
        // sqlite_master lists every table in the database. Opening the readable database runs the
        // helper's creation step if the schema does not exist yet.
        try (Cursor cursor = DatabaseHelper.getInstance(app.activity).getReadableDatabase()
                .rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0));
            }
        }
        for (String table : new String[]{"BOOK_DETAILS", "USERS", "EBOOK_BULK_DATA", "EBOOK_INTERJECTION_DATA",
                "EBOOK_PAGE_RETAIN_DATA", "EBOOK_USER_RESET_LEVEL_DATA", "EBOOK_CONFIG_CHANGE_SETS",
                "EBOOK_USER_COPY_DATA", "BOOK_DOWNLOAD_STATUS_INFO_TBL"}) {
            // The failure message includes every table that was found.
            assertTrue(table + " in " + tables, tables.contains(table));
        }
    }
}
