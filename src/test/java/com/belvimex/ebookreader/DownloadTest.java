/*
 * Drives the app through PageDriver against an HTTPS backend that BackendStub starts on port
 * 18443, serving files from a temporary folder. Before each test a user is signed in. A test then
 * writes the served files with serveBook, sends downloadEpub through the page bridge, and waits
 * for answers under the returned callback id. The checks cover unzipping, bodies sent without a
 * length, broken archives, updates that go through a temp folder, offline listings, the limits of
 * delete, retrying when the device is back online, sync counts after a restart, and the nearly
 * full dialog. The backend, if it was started, is stopped after each test.
 */
package com.belvimex.ebookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.database.DatabaseHelper;
import backend.BackendStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Issue 4: book downloads from the stand-in backend, offline books, delete, network state. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Each pair is an epubDetails key and the file served for it. Only the zip holds the book;
     * serveBook gives every other file a small JSON text.
     */
    private static final String[][] FILES = {{"epubs", "b1_fixed.zip"}, {"searchIndexes", "search.json"},
            {"covers", "cover.jpg"}, {"metadatas", "metadata.json"}, {"maps", "map.json"}};

    @Rule
    public TemporaryFolder server = new TemporaryFolder();
    private HttpsServer backend;
    private PageDriver app;
    private File book;

    @Before
    public void signIn() throws Exception {
        app = PageDriver.start();
        app.signIn("Reader One", "");
        // This is where the tests expect the unzipped book. Its parent folder is also where the
        // tests look for the zip and for the temp folder.
        book = new File(app.activity.getFilesDir(), "books/acc-1/b1_fixed");
    }

    @After
    public void stopBackend() {
        // The backend is still null in tests that never start it, such as the low-space test.
        if (backend != null) {
            backend.stop(0);
        }
    }

    /** Serves a book whose page holds text, and starts the backend. */
    private void serveBook(String text) throws Exception {
        // The zip is rewritten on every call, so a second serveBook replaces the page text that
        // the running backend serves.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(server.getRoot(), "b1_fixed.zip")))) {
            zip.putNextEntry(new ZipEntry("OEBPS/page1.xhtml"));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        for (String[] file : FILES) {
            if (!file[1].endsWith(".zip")) {
                Files.write(server.getRoot().toPath().resolve(file[1]), ("{\"file\":\"" + file[1] + "\"}").getBytes(StandardCharsets.UTF_8));
            }
        }
        startBackend();
    }

    private void startBackend() throws Exception {
        // The backend is started only once per test. Later serveBook calls rewrite files under the
        // same root, which the running server keeps serving. The keystore path and password come
        // from system properties.
        if (backend == null) {
            backend = BackendStub.start(18443, server.getRoot().toPath(), Paths.get(System.getProperty("stub.keystore")),
                    System.getProperty("stub.password"));
        }
    }

    /**
     * Every FILES key gets a one-element array holding its url and the extract folder b1_fixed.
     * epubDetails is sent as a string, not as a nested object. The returned number is the callback
     * id that the answers arrive under.
     */
    private int download(boolean isUpdate) throws Exception {
        JSONObject details = new JSONObject();
        for (String[] file : FILES) {
            details.put(file[0], new JSONArray().put(new JSONObject().put("url", "https://localhost:18443/" + file[1])
                    .put("extractFolderName", "b1_fixed")));
        }
        return app.send(new JSONObject().put("method", "downloadEpub").put("username", "reader1").put("bookId", "b1")
                .put("bookName", "Book One").put("layout", "fixed").put("epubDetails", details.toString()).put("theme", "blue")
                .put("updatedAt", "t0").put("isUpdate", isUpdate).put("level", 1).toString());
    }

    private JSONObject awaitComplete(int callbackId) throws Exception {
        return app.await(callbackId, answer -> answer.optString("status").equals("complete"));
    }

    private String page() throws Exception {
        return new String(Files.readAllBytes(new File(book, "OEBPS/page1.xhtml").toPath()), StandardCharsets.UTF_8);
    }

    private JSONArray offlineBooks() throws Exception {
        return app.call("{\"method\":\"getOfflineDetails\",\"username\":\"reader1\"}").getJSONArray("offlineDetails");
    }

    @Test
    public void aBookIsDownloadedUnzippedAndListedOffline() throws Exception {
        serveBook("page one");
        int callbackId = download(false);

        awaitComplete(callbackId);
        assertEquals("In Progress", app.answer(callbackId).getString("status"));
        assertEquals("page one", page());
        // The archive must be removed from the book's parent folder once it has been unpacked.
        assertFalse(new File(book.getParentFile(), "b1_fixed.zip").exists());
        // The file served as cover.jpg is expected on disk as thumb.jpg.
        for (String name : new String[]{"search.json", "thumb.jpg", "metadata.json", "map.json"}) {
            assertTrue(name, new File(book, name).isFile());
        }
        JSONObject listed = offlineBooks().getJSONObject(0);
        assertEquals("b1", listed.getString("bookId"));
        // The listed download paths must contain the book folder followed by a slash.
        assertTrue(listed.getString("localDownloadPaths").contains(book.getPath() + "/"));
    }

    @Test
    public void aFileSentWithoutALengthIsSavedAndCompletesTheBook() throws Exception {
        serveBook("page one");
        // A handler just for /map.json answers that one file with a body whose length is not sent.
        backend.createContext("/map.json", exchange -> {
            exchange.sendResponseHeaders(200, 0); // 0: no length, the body goes chunked
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("{\"chunked\":true}".getBytes(StandardCharsets.UTF_8));
            }
        });

        awaitComplete(download(false));
        assertEquals("{\"chunked\":true}", new String(Files.readAllBytes(new File(book, "map.json").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aBrokenArchiveAnswersTheFailure() throws Exception {
        // 100 UUIDs make 3,600 characters of random text. That compresses poorly, so the page
        // entry fills most of the archive and halving the archive cuts into the entry's data.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 100; i++) {
            text.append(UUID.randomUUID());
        }
        serveBook(text.toString());
        Path archive = server.getRoot().toPath().resolve("b1_fixed.zip");
        byte[] whole = Files.readAllBytes(archive);
        Files.write(archive, Arrays.copyOf(whole, whole.length / 2));

        int callbackId = download(false);
        // The test first waits for the failure answer, then for an answer whose downloadType is
        // map.
        app.await(callbackId, answer -> answer.optString("error").equals("Try again letter!"));
        app.await(callbackId, answer -> answer.optString("downloadType").equals("map"));
    }

    @Test
    public void anUpdateReplacesTheBooksFilesThroughTemp() throws Exception {
        serveBook("page one");
        // The second serveBook rewrites the served files while the backend from the first download
        // keeps running.
        awaitComplete(download(false));
        serveBook("page one, revised");

        awaitComplete(download(true));
        assertEquals("page one, revised", page());
        // After the update, the book's copy under temp must be gone.
        assertFalse(new File(book.getParentFile(), "temp/b1_fixed/OEBPS/page1.xhtml").exists());
    }

    @Test
    public void offlineDetailsDataListsTheBooksWithTheAskedBook() throws Exception {
        serveBook("page one");
        awaitComplete(download(false));

        // The answer has to echo the bookPath that was asked for and list the book with a download
        // status of complete.
        JSONObject details = app.call("{\"method\":\"getOfflineDetailsData\",\"username\":\"reader1\",\"bookId\":\"b1\",\"bookPath\":\"b1_fixed\"}");
        assertEquals("b1_fixed", details.getString("bookPath"));
        assertEquals("complete", details.getJSONArray("offlineDetails").getJSONObject(0).getString("downloadStatus"));
    }

    @Test
    public void deleteRemovesTheBookFoldersButNothingOutsideTheBooksFolder() throws Exception {
        serveBook("page one");
        awaitComplete(download(false));
        // This folder lies outside the app's books folder. Listing it in epubDetails checks that
        // delete leaves it alone.
        File outside = server.newFolder("outside");

        JSONObject answer = app.call(new JSONObject().put("method", "deleteEpub").put("username", "reader1").put("bookId", "b1")
                .put("epubDetails", new JSONArray().put(book.getPath()).put(outside.getPath()).toString()).toString());
        assertEquals(1, answer.getInt("isDeleted"));
        assertFalse(book.exists());
        assertTrue(outside.exists());
        assertEquals(0, offlineBooks().length());
    }

    @Test
    public void aFailedDownloadIsMarkedAndRestartedWhenTheDeviceIsOnlineAgain() throws Exception {
        // The backend is running but serves no files yet, so every request in this download fails.
        startBackend();
        int callbackId = download(false);
        app.await(callbackId, answer -> answer.optString("error").equals("Try again letter!"));
        // The status is read back by book id and by the folder name acc-1.
        assertEquals("fail", DatabaseHelper.getInstance(app.activity).getDownloadStatus("b1", "acc-1"));
        // Waits until there is one answer per FILES entry, five in all, so that every attempt has
        // ended before the files appear.
        while (app.answers(callbackId).size() < FILES.length) {
            app.idle();
            Thread.sleep(20);
        }

        serveBook("page one");
        // Going offline and then online is what starts the retry, and its completion arrives under
        // the same callback id.
        app.setOnline(false);
        app.setOnline(true);
        awaitComplete(callbackId);
        assertEquals("page one", page());
    }

    /** How many times the pending books are synced when the device comes online. */
    private long syncsWhenOnline() {
        // The log is cleared so that only this online transition is counted. Each MainActivity
        // line starting with " ListOf Books" counts as one sync.
        ShadowLog.clear();
        app.setOnline(true);
        return ShadowLog.getLogsForTag("MainActivity").stream().filter(log -> log.msg.startsWith(" ListOf Books")).count();
    }

    @Test
    public void aRestartedScreenSyncsNoMoreOftenThanBefore() throws Exception {
        long syncs = syncsWhenOnline();
        // Takes the activity through pause, stop, start and resume. The assertion then requires
        // the same number of syncs as before.
        app.controller.pause().stop().start().resume();
        app.idle();

        assertEquals(syncs, syncsWhenOnline());
    }

    @Test
    public void tooLittleFreeSpaceShowsTheDeviceNearlyFullDialog() throws Exception {
        // The shifts give 32 × 2³⁰ bytes and 50 × 2²⁰ bytes, and with these sizes the download is
        // expected to show the nearly full dialog.
        app = PageDriver.start(32L << 30, 50L << 20);
        app.signIn("Reader One", "");
        int callbackId = download(false);

        assertTrue(PageDriver.dialogMessage().startsWith("Your device is nearly full"));
        // Once the dialog has been answered with press(true), the download's answer must report
        // fail.
        app.press(true);
        assertEquals("fail", app.answer(callbackId).getString("status"));
    }
}
