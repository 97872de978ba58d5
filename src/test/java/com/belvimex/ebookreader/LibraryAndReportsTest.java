/*
 * Checks, through PageDriver, the bridge methods that keep the library and reports, the version
 * answer and the external-page dialog. Each message is sent as the page would send it, and its
 * answer is read from the javascript: URLs the app loads. start() runs before every test and
 * builds a fresh driver, which clears the recorded loads. Callback ids start again at 1 for each
 * driver, so the cleared loads mean an id only ever matches answers from the current test.
 */
package com.belvimex.ebookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 7: the library file, reports, the app version and the external URL dialog. */
@RunWith(RobolectricTestRunner.class)
public class LibraryAndReportsTest {

    private PageDriver app;

    /**
     * JUnit runs this before each test, so no test sees the library, reports or loads of another.
     */
    @Before
    public void start() {
        app = PageDriver.start();
    }

    /**
     * Wraps the books the way the page does. The library goes under libraryDetails as a JSON
     * string, not as a nested object, together with a buddyData object whose name getBuddyData
     * must answer later.
     */
    private JSONObject storeLibrary(JSONArray books) throws Exception {
        JSONObject library = new JSONObject().put("data", books).put("buddyData", new JSONObject().put("name", "Owl"));
        return app.call(new JSONObject().put("method", "storeLibraryDetails").put("libraryDetails", library.toString()).toString());
    }

    @Test
    public void theLibraryFileIsWrittenRewrittenAndRead() throws Exception {
        app.signIn("Reader One", "");
        // b1 carries a layout so the eligible list can show that extra fields are kept; b2 has
        // none.
        JSONObject b1 = new JSONObject().put("bookId", "b1").put("bookPath", "lib/b1").put("layout", "fixed");
        assertEquals("success", storeLibrary(new JSONArray().put(b1)).getString("status"));
        // The second store sends b1 again plus b2, and the count of 2 below shows that the result
        // is two books, not three.
        storeLibrary(new JSONArray().put(b1).put(new JSONObject().put("bookId", "b2").put("bookPath", "lib/b2")));

        // An empty bookId answers the whole list as an array, while a named bookId answers one
        // object.
        assertEquals(2, app.call("{\"method\":\"getMetadata\",\"bookId\":\"\"}").getJSONArray("data").length());
        assertEquals("lib/b2", app.call("{\"method\":\"getMetadata\",\"bookId\":\"b2\"}").getJSONObject("data").getString("bookPath"));
        // The eligible list keeps the stored order: b1 with its fixed layout first, then b2.
        JSONArray eligible = app.call("{\"method\":\"getUserEligibleBookIds\",\"userId\":\"acc-1\"}").getJSONArray("data");
        assertEquals("fixed", eligible.getJSONObject(0).getString("layout"));
        assertEquals("lib/b2", eligible.getJSONObject(1).getString("bookPath"));
        assertEquals("Owl", app.call("{\"method\":\"getBuddyData\",\"userId\":\"acc-1\"}").getJSONObject("data").getString("name"));
    }

    @Test
    public void savedReportsAreListed() throws Exception {
        // CurrentUserAttempt is the one number; every other field holds its own key in lower case,
        // so SessionId should read back as sessionid.
        JSONObject report = new JSONObject().put("CurrentUserAttempt", 2);
        for (String key : new String[]{"SessionId", "Username", "Bookpath", "Bookname", "BookLayout", "StartTime", "EndTime",
                "SessionEndReason", "DeviceName", "DeviceOS", "DeviceOSVersion", "BrowserName", "BrowserVersion", "AccessKey",
                "EntryName", "EntryState", "PrimaryAction", "SecondaryAction", "CurrentState", "NextState", "EntrySource", "ActionTimeStamp"}) {
            report.put(key, key.toLowerCase());
        }
        assertEquals("success", app.call(new JSONObject().put("method", "saveReportData").put("data", report).toString()).getString("status"));
        // The first listed report must be the one just saved, with both the string field and the
        // numeric attempt intact.
        JSONObject listed = app.call("{\"method\":\"bulkReports\",\"requestType\":\"get\",\"username\":\"reader1\"}").getJSONArray("data").getJSONObject(0);
        assertEquals("sessionid", listed.getString("SessionId"));
        assertEquals(2, listed.getInt("CurrentUserAttempt"));

        // A parental report nests its own data object, which must come back as an object with the
        // number 5 still in it.
        assertEquals("success", app.call("{\"method\":\"saveParentalReportData\",\"data\":{\"actionCode\":\"A1\",\"data\":{\"minutes\":5}}}")
                .getString("status"));
        JSONObject parental = app.call("{\"method\":\"parentalReports\",\"requestType\":\"get\"}").getJSONArray("data").getJSONObject(0);
        assertEquals("A1", parental.getString("actionCode"));
        assertEquals(5, parental.getJSONObject("data").getInt("minutes"));
    }

    @Test
    public void theAppVersionIs205() throws Exception {
        assertEquals("2.0.5", app.call("{\"method\":\"getAppVersion\"}").getString("version"));
    }

    @Test
    public void anExternalUrlShowsInADialogThatAnswersWhenClosed() throws Exception {
        // Uses send rather than call because the app gives no answer until the dialog closes. call
        // would wait 20 s for that answer and then fail.
        int callbackId = app.send("{\"method\":\"openExternalURLCallback\",\"url\":\"https://example.org/help\"}");
        // The page opens in a web view inside the dialog, and that load lands in the same recorded
        // list.
        assertTrue(RecordingWebView.LOADS.contains("https://example.org/help"));
        assertTrue(app.answers(callbackId).isEmpty());

        // Pressing the positive button must both close the dialog and answer closed under the same
        // callback id.
        app.press(true);
        assertNull(PageDriver.showingDialog());
        assertEquals("closed", app.answer(callbackId).getString("status"));
    }
}
