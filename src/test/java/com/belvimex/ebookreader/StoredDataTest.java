/*
 * Checks the bridge methods that store and answer data, each one reached through MainActivity's
 * bridge as the page would reach it. Each test starts a fresh app, sends JSON messages and reads
 * back the first answer for each callback id. Tests that need a signed-in user first send a token
 * from jwt, and the exp value in that token decides whether getUserDetails succeeds. A few checks
 * read DatabaseHelper directly, to count rows or to see what an offline sync stored.
 */
package com.belvimex.ebookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import app.database.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 3: the bridge methods that keep data, through MainActivity's bridge. */
@RunWith(RobolectricTestRunner.class)
public class StoredDataTest {

    /**
     * The user and book fields shared by several messages. It has no braces, so it is spliced
     * inside larger JSON objects.
     */
    private static final String BOOK = "\"userId\":\"acc-1\",\"bookName\":\"b1\"";
    private PageDriver app;

    @Before
    public void start() throws Exception {
        app = PageDriver.start();
    }

    /**
     * Builds a three-part token: header and payload in unpadded URL-safe Base64, then a fixed
     * third part. exp is now plus expiresInSeconds in epoch seconds, so 3600 puts it an hour ahead
     * and -60 a minute in the past.
     */
    private static String jwt(long expiresInSeconds) {
        String payload = "{\"sub\":\"reader1\",\"name\":\"Reader One\",\"exp\":" + (System.currentTimeMillis() / 1000 + expiresInSeconds) + "}";
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        return Base64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8), flags) + "."
                + Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8), flags) + ".c2lnbmF0dXJl";
    }

    /**
     * Builds one manageAnnotations request for user acc-1 and book b1. data must be empty or begin
     * with a comma, because it is appended after the anotationType field.
     */
    private JSONObject annotations(String requestMethod, String data) throws Exception {
        return app.call("{\"method\":\"manageAnnotations\",\"dictionary\":{\"requestMethod\":\"" + requestMethod
                + "\",\"data\":{\"user\":\"acc-1\",\"bookId\":\"b1\",\"anotationType\":2" + data + "}}}");
    }

    @Test
    public void signInDataIsStoredUpdatedAndAnsweredWhileTheJwtIsValid() throws Exception {
        // storeUserDetails answers success as the string "true" and returns the token decoded into
        // an object, so the name comes from the token's payload.
        JSONObject first = app.signIn("Reader One", jwt(3600));
        assertEquals("true", first.getString("success"));
        assertEquals("Reader One", first.getJSONObject("user").getJSONObject("jwt").getString("name"));
        // Signing in again with the same username must update the row, not add a second one; the
        // count of 1 and the new display name show this.
        app.signIn("Reader Renamed", jwt(3600));
        assertEquals(1, DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance(app.activity).getReadableDatabase(), "USERS"));

        JSONObject user = app.call("{\"method\":\"getUserDetails\",\"username\":\"reader1\"}");
        assertTrue(user.getBoolean("success"));
        assertEquals("Reader Renamed", user.getJSONObject("data").getString("displayName"));
        assertEquals("reader1", user.getJSONObject("data").getJSONObject("jwt").getString("sub"));

        // An unknown username answers success false rather than failing.
        assertFalse(app.call("{\"method\":\"getUserDetails\",\"username\":\"nobody\"}").getBoolean("success"));
        // logOut answers the account id, not the username.
        assertEquals("acc-1", app.call("{\"method\":\"logOut\"}").getString("userId"));
    }

    @Test
    public void anExpiredJwtAnswersNoSuccess() throws Exception {
        // With exp a minute in the past, the stored user is no longer answered.
        app.signIn("Reader One", jwt(-60));
        assertFalse(app.call("{\"method\":\"getUserDetails\",\"username\":\"reader1\"}").getBoolean("success"));
    }

    @Test
    public void annotationsAreSavedUpdatedAndDeleted() throws Exception {
        app.signIn("Reader One", jwt(3600));
        // The save answer's first row carries the id the app assigned, and update and delete must
        // use that id.
        String id = annotations("save", ",\"text\":\"first\"").getJSONArray("data").getJSONObject(0).getString("id");
        // The new text holds an apostrophe and escaped double quotes, so reading it back checks
        // that both survive storage and the quoted answer.
        annotations("update", ",\"id\":\"" + id + "\",\"text\":\"it's \\\"changed\\\"\"");
        JSONArray active = annotations("get", "").getJSONArray("data");
        assertEquals(1, active.length());
        assertEquals("it's \"changed\"", active.getJSONObject(0).getString("text"));

        annotations("delete", ",\"id\":\"" + id + "\"");
        assertEquals(0, annotations("get", "").getJSONArray("data").length());
    }

    @Test
    public void interjectionsAreVisitedThenCompleted() throws Exception {
        // %s takes the state. Both updates use calloutId c1, and the asserts show that the second
        // changes the stored row, keeping its id, rather than adding one.
        String update = "{\"method\":\"manageInterjection\",\"dictionary\":{\"requestMethod\":\"update\",\"data\":{" + BOOK
                + ",\"calloutId\":\"c1\",\"type\":\"quiz\",\"userAttempt\":0,\"state\":\"%s\"}}}";
        String visitedId = app.call(String.format(update, "visited")).getJSONArray("data").getJSONObject(0).getString("id");
        app.call(String.format(update, "complete"));

        JSONArray stored = app.call("{\"method\":\"manageInterjection\",\"dictionary\":{\"requestMethod\":\"get\",\"data\":{" + BOOK + "}}}")
                .getJSONArray("data");
        assertEquals(1, stored.length());
        assertEquals("complete", stored.getJSONObject(0).getString("state"));
        assertEquals(visitedId, stored.getJSONObject(0).getString("id"));
    }

    @Test
    public void pageRetainIsSavedAndRead() throws Exception {
        app.call("{\"method\":\"pageRetain\",\"data\":{\"requestMethod\":\"save\"," + BOOK + ",\"pageRetainId\":\"p7\"}}");
        JSONObject page = app.call("{\"method\":\"pageRetain\",\"data\":{\"requestMethod\":\"get\"," + BOOK + "}}");
        assertEquals("p7", page.getJSONObject("data").getString("pageRetainId"));
    }

    @Test
    public void copyDetailsAnswerTheFirstTimeThenWhatWasSaved() throws Exception {
        // username here holds the account id, as it does in the sync messages.
        String get = "{\"method\":\"userCopyDetails\",\"data\":{\"requestMethod\":\"get\",\"username\":\"acc-1\",\"bookName\":\"b1\"}}";
        JSONObject firstTime = app.call(get);
        // Before anything is saved, success is false, yet data still names the book asked for.
        assertFalse(firstTime.getBoolean("success"));
        assertEquals("b1", firstTime.getJSONObject("data").getString("bookName"));

        app.call("{\"method\":\"userCopyDetails\",\"data\":{\"requestMethod\":\"save\",\"username\":\"acc-1\",\"bookName\":\"b1\","
                + "\"copyDetails\":[{\"page\":3,\"count\":2}]}}");
        JSONObject saved = app.call(get);
        assertTrue(saved.getBoolean("success"));
        assertEquals(2, saved.getJSONObject("data").getJSONArray("copyDetails").getJSONObject(0).getInt("count"));
    }

    /**
     * Starts from a message with every list empty, then puts in just the lists given, so each test
     * names only the kinds it checks. Each put replaces the empty list under the same key.
     */
    private JSONObject syncOffline(String lists) throws Exception {
        String empty = "\"save\":[],\"update\":[],\"delete\":[],\"interjection\":[],\"pageRetain\":[],\"userCopy\":[],\"resetLevel\":[],\"configChangeSets\":[]";
        JSONObject message = new JSONObject("{\"method\":\"syncDataOffline\",\"userId\":\"acc-1\"," + empty + "}");
        JSONObject given = new JSONObject(lists);
        for (java.util.Iterator<String> keys = given.keys(); keys.hasNext(); ) {
            String key = keys.next();
            message.put(key, given.get(key));
        }
        return app.call(message.toString());
    }

    @Test
    public void resetLevelAnswersTheSyncedAttempt() throws Exception {
        // The reset level comes only from an offline sync here, and getResetLevel must answer its
        // attempt.
        syncOffline("{\"resetLevel\":[{\"id\":\"r1\",\"username\":\"acc-1\",\"bookId\":\"b1\",\"attempt\":2,\"createdAt\":\"t0\",\"updatedAt\":\"t1\"}]}");
        JSONObject reset = app.call("{\"method\":\"getResetLevel\",\"username\":\"acc-1\",\"bookId\":\"b1\"}");
        assertEquals(2, reset.getJSONObject("data").getInt("attempt"));
    }

    @Test
    public void initialDataBundlesTheBooksStoredData() throws Exception {
        app.signIn("Reader One", jwt(3600));
        // libraryDetails is itself a JSON string, with an escaped slash, so the path must read
        // back as lib/b1.
        app.call("{\"method\":\"storeLibraryDetails\",\"libraryDetails\":\"{\\\"data\\\":[{\\\"bookId\\\":\\\"b1\\\",\\\"bookPath\\\":\\\"lib\\/b1\\\"}]}\"}");
        annotations("save", ",\"text\":\"note\"");

        JSONObject initial = app.call("{\"method\":\"getInitialData\",\"data\":{\"annotationBookId\":\"b1\",\"bookId\":\"b1\",\"bookName\":\"b1\",\"userId\":\"acc-1\"}}");
        assertTrue(initial.getBoolean("success"));
        assertEquals("note", initial.getJSONObject("annotations").getJSONArray("rows").getJSONObject(0).getString("text"));
        assertEquals("lib/b1", initial.getJSONObject("getmetadata").getJSONArray("data").getJSONObject(0).getString("bookPath"));
        // No reset level was stored for this book, so the bundle answers attempt 0.
        assertEquals(0, initial.getJSONObject("resetlevel").getJSONObject("result").getInt("attempt"));
    }

    @Test
    public void syncDataAnswersEachKindForTheGivenBooks() throws Exception {
        app.signIn("Reader One", jwt(3600));
        annotations("save", ",\"text\":\"note\"");
        app.call("{\"method\":\"pageRetain\",\"data\":{\"requestMethod\":\"save\"," + BOOK + ",\"pageRetainId\":\"p7\"}}");

        // Each list names the books to answer for one kind. No interjection was stored, so that
        // array must come back empty.
        JSONObject sync = app.call("{\"method\":\"syncData\",\"userId\":\"acc-1\",\"bookIds\":[\"b1\"],\"bookIdsForPageRetain\":[\"b1\"],"
                + "\"uniqueBookIdsForInterjection\":[\"b1\"],\"bookIdsForCopy\":[\"b1\"]}");
        assertEquals("note", sync.getJSONArray("annotationsAndBookmarkData").getJSONObject(0).getString("text"));
        assertEquals("p7", sync.getJSONArray("pageRetainData").getJSONObject(0).getString("pageRetainId"));
        assertEquals(0, sync.getJSONArray("interjectionData").length());
    }

    @Test
    public void syncDataOfflineStoresEachKindAndMarksCompleteBooksSynced() throws Exception {
        DatabaseHelper database = DatabaseHelper.getInstance(app.activity);
        // Stores a downloaded book row for b1 with state complete and false as its last argument.
        // After the sync, its isSynced must read 1.
        database.insertBookDetails("b1", "acc-1", "Book One", "fixed", "", "complete", "blue", 1, null, "t0", false);

        // The three interjections give userAttempt as a number, as an object and as null, and all
        // three must be stored.
        JSONObject answer = syncOffline("{"
                + "\"save\":[{\"user\":\"acc-1\",\"anotationType\":2,\"bookId\":\"b1\",\"id\":\"a1\",\"created\":\"t0\",\"updated\":\"t0\"}],"
                + "\"update\":[{\"user\":\"acc-1\",\"anotationType\":2,\"bookId\":\"b1\",\"id\":\"a2\",\"created\":\"t0\"}],"
                + "\"delete\":[{\"user\":\"acc-1\",\"anotationType\":2,\"bookId\":\"b1\",\"id\":\"a3\",\"created\":\"t0\"}],"
                + "\"interjection\":[{" + BOOK + ",\"calloutId\":\"c1\",\"sessionId\":\"s1\",\"state\":\"complete\",\"type\":\"quiz\",\"id\":\"i1\",\"userAttempt\":1},"
                + "{" + BOOK + ",\"calloutId\":\"c2\",\"sessionId\":\"s1\",\"state\":\"complete\",\"type\":\"quiz\",\"id\":\"i2\",\"userAttempt\":{\"attempt\":1}},"
                + "{" + BOOK + ",\"calloutId\":\"c3\",\"sessionId\":\"s1\",\"state\":\"visited\",\"type\":\"quiz\",\"id\":\"i3\",\"userAttempt\":null}],"
                + "\"pageRetain\":[{" + BOOK + ",\"pageRetainId\":\"p9\"}],"
                + "\"userCopy\":[{\"username\":\"acc-1\",\"bookName\":\"b1\",\"usernameBookName\":\"acc-1_b1\",\"updatedAt\":\"t0\",\"copyDetails\":[]}],"
                + "\"resetLevel\":[{\"id\":\"r1\",\"username\":\"acc-1\",\"bookId\":\"b1\",\"attempt\":1,\"createdAt\":\"t0\",\"updatedAt\":\"t0\"}],"
                + "\"configChangeSets\":[{\"configName\":\"theme\",\"updatedAt\":\"t0\",\"value\":{\"color\":\"blue\"}}]}");

        assertEquals("success", answer.getString("status"));
        // Two active annotations: a1 from the save list and a2 from the update list. a3 came only
        // as a delete and is not counted.
        assertEquals(2, database.getAnnotationBookmarksArray("b1", "acc-1", "active").length());
        assertEquals(3, database.getInterjectionArray("acc-1", "b1").length());
        assertEquals("p9", database.getPageRetainData("acc-1_b1", "b1").getString("pageRetainId"));
        // The copy entry is keyed by usernameBookName and reads back under the column name
        // username_bookName.
        assertEquals("acc-1_b1", database.getCopyData("acc-1_b1", "b1").getString("username_bookName"));
        assertEquals(1, database.getDownloadedBooks().getJSONObject(0).getInt("isSynced"));
    }

    @Test
    public void configChangeSetAnswersTheStoredValue() throws Exception {
        // The config value is an object, and getConfigChangeSet must answer it as an object, not
        // as text.
        syncOffline("{\"configChangeSets\":[{\"configName\":\"theme\",\"updatedAt\":\"t0\",\"value\":{\"color\":\"blue\"}}]}");
        JSONObject config = app.call("{\"method\":\"getConfigChangeSet\",\"configName\":\"theme\"}");
        assertEquals("blue", config.getJSONObject("data").getJSONObject("value").getString("color"));
    }
}
