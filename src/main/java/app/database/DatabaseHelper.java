/*
 * Keeps the e-reader's local SQLite store behind one shared helper, from a single database file
 * whose version comes from ApiConfig. On first open, onCreate builds the download-status table in
 * code and then runs the bundled eReaderDB.sql asset. Later version bumps run the
 * eReaderDB_UP_*.sql assets through the same executeAssetScript and executeStatements path. The
 * rest are small per-table routines: inserts go through replace, updates and deletes are matched
 * on key columns, and reads turn cursor rows into JSON objects, arrays or lists for callers. All
 * of them share the one helper returned by getInstance and the connection it opens lazily.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.belvimex.ebookreader.EReaderApplication;

import config.ApiConfig;

import download.DebugLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Log tag is the simple class name, used for the schema and script messages.
     */
    private static final String TAG = DatabaseHelper.class.getSimpleName();
    /**
     * File name passed to SQLiteOpenHelper; the constructor logs the full path that the context
     * resolves for it.
     */
    private static final String DATABASE_NAME = "eReaderOUP.db";

    /**
     * Private, so callers must go through getInstance and share one helper and one underlying
     * connection.
     */
    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        Log.d("DBHandler", "DBHandler: database path -> " + context.getDatabasePath(DATABASE_NAME));


    }

    /**
     * Read once at class load from ApiConfig; raising it above the version stored in the file
     * makes SQLiteOpenHelper call onUpgrade on the next open.
     */
    private static final int DATABASE_VERSION = ApiConfig.DATABASE_VERSION;

    /**
     * Lazily filled by getInstance and kept for the life of the process.
     */
    private static DatabaseHelper instance;

    /**
     * The context from the first call builds the helper; contexts passed on later calls are
     * ignored because the stored instance is returned as is.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }
        return instance;

    }

    /**
     * Opens the database, creating it from the schema script on first use.
     */
    public void open() {
        getWritableDatabase();
    }

    /**
     * Creates the restart-tracking table in code rather than from an asset, so it exists even if
     * the bundled script fails to load.
     */
    private void createTables(final SQLiteDatabase db) {
        // bookId alone is the primary key, so this table holds at most one row per book whatever
        // the username.
        db.execSQL("CREATE TABLE IF NOT EXISTS BOOK_DOWNLOAD_STATUS_INFO_TBL (\n"
                + "    bookId  TEXT  PRIMARY KEY ,\n"
                + "    username  TEXT              ,\n"
                + "    callBackID  TEXT              ,\n"
                + "    download_data  TEXT              ,\n"
                + "    downloadstatus  TEXT               \n"
                + ")  ;");
    }

    /**
     * Called by SQLiteOpenHelper only when the file has no schema yet; it builds the
     * download-status table first and then runs the full schema script from the assets.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {


        createTables(db);

        Log.d(TAG, "============onUpgrade===============");
        // Starts empty so the variable is defined before the try; it is set to the script name
        // just below.
        String fileName = "";

        try {

            fileName = "eReaderDB.sql";
            Log.d(TAG, "Looking for migration file: " + fileName);


            // Any exception from the script, including an SQL error thrown by execSQL, reaches the
            // catch below, is logged there and is not rethrown.
            executeAssetScript(db, EReaderApplication.getAppContext(), fileName);
        } catch (Exception e) {
            Log.e(TAG, "Exception running upgrade script:", e);
        }

    }

    /**
     * Runs the scripts that the old version still lacks: 2 or 3 run eReaderDB_UP_2.sql, below 2
     * runs eReaderDB_UP_1.sql and then, when the new version is above 2, eReaderDB_UP_2.sql too,
     * and 4 or more runs nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Both versions are logged before any branch is chosen, so every upgrade path leaves a
        // trace.
        DebugLog.log("Database Old version", "" + oldVersion, false);
        DebugLog.log("Database new version", "" + newVersion, false);

        // Logs the version that follows the old one under the same label as the new version.
        DebugLog.log("Database new version", "" + (oldVersion + 1), false);

        String fileName = "";
        String oldVersionfile = Integer.toString(oldVersion);
        String newVersion1 = Integer.toString(newVersion);

        // Old versions 2 and 3 already have the first upgrade applied, so only the second script
        // remains for them.
        if (oldVersion == 2 || oldVersion == 3) {
            Log.d(TAG, "============onUpgrade===============");
            // Guards against a call in which the new version is not higher; nothing runs then.
            if (oldVersion >= newVersion) return;
            try {

                fileName = "eReaderDB_UP_2.sql";

                Log.d(TAG, "Looking for migration file: " + fileName);
                Log.d(TAG, "oldVersionfile: " + oldVersionfile);
                Log.d(TAG, "newVersion file: " + newVersion1);

                executeAssetScript(db, EReaderApplication.getAppContext(), fileName);
            } catch (Exception e) {
                Log.e(TAG, "Exception running upgrade script:", e);
            }

        } else {

            // Only versions below 2 go on from here; 4 and above leave without touching the
            // schema.
            if (oldVersion >= 2) return;

            Log.d(TAG, "============onUpgrade===============");
            if (oldVersion >= newVersion) return;
            try {

                fileName = "eReaderDB_UP_1.sql";

                Log.d(TAG, "Looking for migration file: " + fileName);
                Log.d(TAG, "oldVersionfile: " + oldVersionfile);
                Log.d(TAG, "newVersion file: " + newVersion1);

                executeAssetScript(db, EReaderApplication.getAppContext(), fileName);
                // The scripts run in order, so the second one can rely on what the first one
                // created. For example, an upgrade from 1 to 3 runs UP_1 and then UP_2, while 1 to
                // 2 runs UP_1 only.
                if (newVersion > 2) {
                    executeAssetScript(db, EReaderApplication.getAppContext(), "eReaderDB_UP_2.sql");
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception running upgrade script:", e);
            }
        }


    }

    /**
     * Reads the named asset and feeds it line by line to executeStatements; an empty or null name
     * returns at once without opening anything.
     */
    private void executeAssetScript(final SQLiteDatabase db, final Context context, final String filename) {
        if (TextUtils.isEmpty(filename)) {
            Log.d(TAG, "SQL script file name is empty");
            return;
        }


        Log.d(TAG, "SQL script file name is empty= " + EReaderApplication.getAppContext());

        Log.d(TAG, "Script found. Executing...");


        // Assets are taken from the application context held by EReaderApplication, not from the
        // context argument.
        final AssetManager assetManager = EReaderApplication.getAppContext().getAssets();

        BufferedReader reader = null;
        try {
            // A missing asset throws FileNotFoundException, which the IOException catch logs, so
            // no statement runs and the method returns normally.
            final InputStream inputStream = assetManager.open(filename);
            // No charset is given, so the script is decoded with the platform default.
            final InputStreamReader isr = new InputStreamReader(inputStream);
            reader = new BufferedReader(isr);
            // SQL errors raised here are not IOExceptions, so they pass through this method to the
            // caller's catch.
            executeStatements(db, reader);
        } catch (final IOException e) {
            Log.e(TAG, "IOException:", e);
        } finally {
            // Closing the outermost reader also closes the reader and asset stream it wraps; the
            // null check covers the case where opening the asset failed.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException:", e);
                }
            }
        }
    }

    // Runs each statement of the script once its closing ';' is read
    private void executeStatements(final SQLiteDatabase db,

                                   final BufferedReader reader) throws IOException {
        // Collects the lines of one statement until its terminating line is seen, and is reused
        // for the next statement.
        final StringBuilder statement = new StringBuilder();

            String line = "";
            // readLine strips the line terminator, which is why a newline is appended back to keep
            // multi-line statements readable in the log.
            while ((line = reader.readLine()) != null) {
                statement.append(line);
                statement.append("\n");
                // The test is on the raw line, so ';' must be its last character. A line ending in
                // "; " or in a trailing SQL comment does not close the statement, and the next
                // lines are joined onto it. Text after the last ';' in the file is never executed.
                if (line.endsWith(";")) {

                    Log.d("Query", statement.toString());
                    // Example: the lines "CREATE TABLE t (", "  a TEXT" and ");" run as one call
                    // with the text "CREATE TABLE t (\n  a TEXT\n);\n".
                    db.execSQL(statement.toString());

                    // Clearing the builder keeps each executed statement from being sent again
                    // with the next one.
                    statement.setLength(0);



                }
            }

    }





    /**
     * Lists every book whose downloadStatus is 'complete' or 'update', across all users, as JSON
     * objects built from the BOOK_DETAILS columns.
     */
    public JSONArray getDownloadedBooks() {

        SQLiteDatabase db = this.getReadableDatabase();

        // No user filter is applied, so rows for every stored username are returned.
        Cursor cursor = db.rawQuery("select * from BOOK_DETAILS where downloadStatus = 'complete' OR downloadStatus = 'update'", new String[]{});


        DebugLog.log("Cursor = ", cursor + "", false);

        JSONArray jsarray = new JSONArray();

        // An empty result skips the loop and returns an empty array.
        if (cursor.moveToFirst()) {
            do {
             JSONObject jsnobject = new JSONObject();

                DebugLog.log("Cursor = ", cursor.getString(cursor.getColumnIndexOrThrow("bookName")), false);

                String bookId = cursor.getString(cursor.getColumnIndexOrThrow("bookId"));

                String bookName = cursor.getString(cursor.getColumnIndexOrThrow("bookName"));

                String username = cursor.getString(cursor.getColumnIndexOrThrow("username"));

                String localPaths = cursor.getString(cursor.getColumnIndexOrThrow("localDownloadPaths"));

                String layout = cursor.getString(cursor.getColumnIndexOrThrow("layout"));

                String downloadStatus = cursor.getString(cursor.getColumnIndexOrThrow("downloadStatus"));

                // A negative level is read but not written into the JSON object, as the check
                // below shows.
                int level = cursor.getInt(cursor.getColumnIndexOrThrow("level"));

                String theme = cursor.getString(cursor.getColumnIndexOrThrow("theme"));

                String coachingBook = cursor.getString(cursor.getColumnIndexOrThrow("coaching_book"));

                String updatedAt = cursor.getString(cursor.getColumnIndexOrThrow("updatedAt"));

                int isSynced = cursor.getInt(cursor.getColumnIndexOrThrow("isSynced"));

                DebugLog.log("coaching_book ", coachingBook + "", false);


             try {

                    jsnobject.put("username", username);

                    jsnobject.put("bookId", bookId);

                    jsnobject.put("bookName", bookName);

                    jsnobject.put("localDownloadPaths", localPaths);

                    // Rows still marked 'update' are reported to callers as 'complete'; the stored
                    // value itself is not changed.
                    if (downloadStatus.equalsIgnoreCase("update")) {
                        downloadStatus = "complete";
                    }

                    jsnobject.put("downloadStatus", downloadStatus);

                    jsnobject.put("layout", layout);

                    // With a level of -1 the object has no "level" key at all, so readers must
                    // treat it as optional.
                    if (level >= 0)
                        jsnobject.put("level", level);

                    jsnobject.put("theme", theme);

                    jsnobject.put("coaching_book", coachingBook);

                    jsnobject.put("updatedAt", updatedAt);

                    jsnobject.put("isSynced", isSynced);

                    // Each row gets its own object, so the array has one entry per matching row,
                    // in cursor order.
                    jsarray.put(jsnobject);

                } catch (JSONException e) {
                    // A JSONException here drops only this row's object, and the loop goes on with
                    // the next row.
                    e.printStackTrace();
                }

            } while (cursor.moveToNext());

        }
        // Closed after the loop, so the cursor is released whether or not any row matched.
        cursor.close();

        DebugLog.log(TAG, "ListOfBooksDownloaded1:getDownloadedBookListForUser " + jsarray, false);
        return jsarray;

    }


    /**
     * Returns the downloadStatus of the book for that user, or null when no BOOK_DETAILS row
     * matches.
     */
    public String getDownloadStatus(String bookId, String userName) {

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("select * from BOOK_DETAILS where bookId = ? AND username=? ", new String[]{bookId, userName});

        DebugLog.log("Cursor = ", cursor + "", false);

        // Stays null when the cursor is empty, which is how callers can tell that no row exists.
        String downloadStatus = null;

        if (cursor.moveToFirst()) {
            do {

                // Each pass overwrites the value, so when several rows match, the last row read
                // wins.
                downloadStatus = cursor.getString(cursor.getColumnIndexOrThrow("downloadStatus"));


            } while (cursor.moveToNext());

        }
        cursor.close();

        DebugLog.log(TAG, "ListOfBooksDownloaded1: " + downloadStatus, false);
        return downloadStatus;

    }

    //INTERJECTION TABLE
    public ArrayList<JSONObject> getInterjectionList(String userId, String bookName) {

        SQLiteDatabase db = this.getReadableDatabase();

        // Every matching row's KEY_DATA is expected to hold the JSON text of one object, and the
        // list is built from those objects.
        Cursor cursor = db.rawQuery("select * from EBOOK_INTERJECTION_DATA where USER_ID =? AND BOOK_NAME =? ", new String[]{userId, bookName});

        DebugLog.log("Cursor = ", cursor + "", false);
        ArrayList<JSONObject> interjectionList = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {

                String keyData = cursor.getString(cursor.getColumnIndexOrThrow("KEY_DATA"));
                try {
                    // Each row's KEY_DATA is parsed into its own object; the stored text decides
                    // which keys the object carries.
                    JSONObject object = new JSONObject(keyData);
                    interjectionList.add(object);
                } catch (JSONException e) {
                    // A row whose text is not a JSON object is left out, so the list can be
                    // shorter than the row count.
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());


        }
        DebugLog.log(TAG, "getInterjectionListForSyncData: " + interjectionList, false);
        return interjectionList;
    }

    /**
     * Rows with unparseable KEY_DATA are skipped.
     */
    public JSONArray getInterjectionArray(String userId, String bookName) {


        SQLiteDatabase db = this.getReadableDatabase();

        // Same filter as getInterjectionList, but the parsed objects are packed into a JSONArray
        // instead of a list.
        Cursor cursor = db.rawQuery("select * from EBOOK_INTERJECTION_DATA where USER_ID =? AND BOOK_NAME =? ", new String[]{userId, bookName});

        DebugLog.log("Cursor = ", cursor + "", false);
        JSONArray jsonArray = new JSONArray();

        if (cursor.moveToFirst()) {
            do {


                String keyData = cursor.getString(cursor.getColumnIndexOrThrow("KEY_DATA"));
                try {
                    // Objects are added in cursor order, one per row that parses.
                    JSONObject object = new JSONObject(keyData);
                    jsonArray.put(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());


        }
        DebugLog.log(TAG, "ListOfBooksDownloaded1: " + jsonArray, false);
        return jsonArray;
    }


    //PAGE RETAIN TABLE
    public JSONObject getPageRetainData(String userName, String bookName) {

        SQLiteDatabase db = this.getReadableDatabase();

        // Matches USER_ID against the userName argument and BOOK_NAME against the book name.
        Cursor cursor = db.rawQuery("select * from EBOOK_PAGE_RETAIN_DATA where USER_ID =? AND BOOK_NAME =? ", new String[]{userName, bookName});

        DebugLog.log("Cursor = ", cursor + "", false);
        // Stays empty when no row matches, so callers get an object with no keys rather than null.
        JSONObject object = new JSONObject();

        if (cursor.moveToFirst()) {
            do {

                String userId = cursor.getString(cursor.getColumnIndexOrThrow("USER_ID"));
                String bookName1 = cursor.getString(cursor.getColumnIndexOrThrow("BOOK_NAME"));
                String pageRetainId = cursor.getString(cursor.getColumnIndexOrThrow("PAGE_RETAIN_ID"));
                String updatedAt = cursor.getString(cursor.getColumnIndexOrThrow("UPDATED_AT"));
                try {
                    // The same object is reused for every row, so with several matches the keys
                    // hold the last row's values.
                    object.put("userId", userId);
                    object.put("bookName", bookName1);
                    object.put("pageRetainId", pageRetainId);
                    // The timestamp is written under the key "updateAt" in this object.
                    object.put("updateAt", updatedAt);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());


        }

        DebugLog.log(TAG, "ListOfBooksDownloaded1: " + object, false);
        return object;
    }

    /**
     * Builds one object per page-retain row for the given user and book, for sync.
     */
    public ArrayList<JSONObject> getPageRetainList(String userId, String bookId, String username) {

        SQLiteDatabase db = this.getReadableDatabase();

        // bookId is matched against the BOOK_NAME column, and the username argument is not part of
        // the query.
        Cursor cursor = db.rawQuery("select * from EBOOK_PAGE_RETAIN_DATA where USER_ID =? AND BOOK_NAME =? ", new String[]{userId, bookId});

        DebugLog.log("Cursor = ", cursor + "", false);
        ArrayList<JSONObject> pageRetainList = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {

                String userIdd = cursor.getString(cursor.getColumnIndexOrThrow("USER_ID"));
                String bookName = cursor.getString(cursor.getColumnIndexOrThrow("BOOK_NAME"));
                String pageRetainId = cursor.getString(cursor.getColumnIndexOrThrow("PAGE_RETAIN_ID"));
                String updatedAt = cursor.getString(cursor.getColumnIndexOrThrow("UPDATED_AT"));


                try {

                    JSONObject object = new JSONObject();
                    // The object's userId is the username argument, not the USER_ID read from the
                    // row.
                    object.put("userId", username);
                    object.put("bookName", bookName);
                    object.put("pageRetainId", pageRetainId);
                    object.put("updatedAt", updatedAt);
                    pageRetainList.add(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } while (cursor.moveToNext());


        }
        DebugLog.log(TAG, "getPageRetainListForSyncData: " + pageRetainList, false);
        return pageRetainList;
    }

    //RESET LEVEL TABLE

    public JSONObject getClearingBookState(String username, String bookId) {

        SQLiteDatabase db = this.getReadableDatabase();

        // Looks up the reset-level row for one user and book.
        Cursor cursor = db.rawQuery("select * from EBOOK_USER_RESET_LEVEL_DATA where USERNAME =? AND BOOK_ID =? ", new String[]{username, bookId});

        DebugLog.log("Cursor = ", cursor + "", false);
        // Returned empty when nothing matches, so a missing record shows up as an object with no
        // keys.
        JSONObject object = new JSONObject();

        // The count check is an early exit for an empty result; moveToFirst alone would also skip
        // the loop in that case.
        if (cursor != null && cursor.getCount() != 0) {

            if (cursor.moveToFirst()) {
                do {

                    String id = cursor.getString(cursor.getColumnIndexOrThrow("ID"));
                    String username1 = cursor.getString(cursor.getColumnIndexOrThrow("USERNAME"));
                    String bookname = cursor.getString(cursor.getColumnIndexOrThrow("BOOK_ID"));
                    int attempt = cursor.getInt(cursor.getColumnIndexOrThrow("ATTEMPT"));
                    String createdAt = cursor.getString(cursor.getColumnIndexOrThrow("CREATED_AT"));
                    String updatedAt = cursor.getString(cursor.getColumnIndexOrThrow("UPDATED_AT"));

                    try {
                        object.put("id", id);
                        object.put("username", username1);
                        object.put("bookId", bookname);
                        object.put("attempt", attempt);
                        object.put("createdAt", createdAt);
                        object.put("updatedAt", updatedAt);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());


            }
        }

        DebugLog.log(TAG, "getClearingBookStateDataForUser: " + object, false);
        return object;
    }

    //USER_TABLE
    public JSONObject getUserDetails(String username) {

        SQLiteDatabase db = this.getReadableDatabase();

        // Finds the stored user by USERNAME and rebuilds the user profile as a single JSON object.
        Cursor cursor = db.rawQuery("select * from USERS where USERNAME =? ", new String[]{username});

        DebugLog.log("Cursor = ", cursor + "", false);
        JSONObject userObj = new JSONObject();

        // With several rows for the same name, the object ends up holding the last row's values.
        if (cursor.moveToFirst()) {
            do {
                String userId = cursor.getString(cursor.getColumnIndexOrThrow("USER_ID"));
                String username1 = cursor.getString(cursor.getColumnIndexOrThrow("USERNAME"));
                String oupId = cursor.getString(cursor.getColumnIndexOrThrow("OUP_ID"));
                String displayName = cursor.getString(cursor.getColumnIndexOrThrow("DISPLAY_NAME"));
                String role = cursor.getString(cursor.getColumnIndexOrThrow("ROLE"));
                String jwt = cursor.getString(cursor.getColumnIndexOrThrow("JWT"));
                String accessKey = cursor.getString(cursor.getColumnIndexOrThrow("ACCESS_KEY"));
                String secretkey = cursor.getString(cursor.getColumnIndexOrThrow("SECRET_KEY"));
                String securityToken = cursor.getString(cursor.getColumnIndexOrThrow("SECURITY_TOKEN"));
                String orgId = cursor.getString(cursor.getColumnIndexOrThrow("ORG_ID"));
                String licenses = cursor.getString(cursor.getColumnIndexOrThrow("LICENSES"));
                int level = cursor.getInt(cursor.getColumnIndexOrThrow("LEVEL"));
                try {
                    // LICENSES and ORG_ID must hold JSON array text. If either fails to parse,
                    // none of this row's fields are added, and the object keeps what earlier rows
                    // put, or stays empty.
                    JSONArray jsonArrayLicenses = new JSONArray(licenses);
                    JSONArray jsonArrayOrgId = new JSONArray(orgId);
                    DebugLog.log("userId = ", userId + "", false);
                    userObj.put("USER_ID", userId);
                    userObj.put("USERNAME", username1);
                    // Output keys differ from some column names: OUP_ID becomes OUPID and
                    // DISPLAY_NAME becomes DISPLAYNAME, so readers must use these keys.
                    userObj.put("OUPID", oupId);
                    userObj.put("DISPLAYNAME", displayName);
                    userObj.put("ROLE", role);
                    userObj.put("JWT", jwt);
                    userObj.put("ACCESS_KEY", accessKey);
                    userObj.put("SECRET_KEY", secretkey);
                    userObj.put("SECURITY_TOKEN", securityToken);
                    userObj.put("ORG_ID", jsonArrayOrgId);
                    userObj.put("LICENSES", jsonArrayLicenses);
                    userObj.put("LEVEL", level);
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            } while (cursor.moveToNext());


        }
        cursor.close();

        // The user object holds credentials, so only the user name is logged
        DebugLog.log(TAG, "getUserDetails: " + userObj.optString("USERNAME"), false);
        return userObj;
    }

    //INSERT BOOK_ANNOTATION_BOOKMARKS
    public boolean insertAnnotationBookmark(String id, String userId, String keyId, String keyData
            , int annotationBookmark, int isAnnotationBookmarkAdded, int isAnnotationBookmarkUpdated,
                                            int isAnnotationBookmarkDeleted, String activeStatus, String bookId, String createdAt, String updatedAt) {
        DebugLog.log(TAG, "insertBookAnnotationBookMarksData: ", false);
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("ID", id);
        values.put("USER_ID", userId);
        values.put("KEY_ID", keyId);
        values.put("KEY_DATA", keyData);
        // The annotationBookmark argument is stored in ANNOTATION_TYPE, while the three flags
        // record the added, updated and deleted state of the entry.
        values.put("ANNOTATION_TYPE", annotationBookmark);
        values.put("IS_ADDED", isAnnotationBookmarkAdded);
        values.put("IS_UPDATED", isAnnotationBookmarkUpdated);
        values.put("IS_DELETED", isAnnotationBookmarkDeleted);
        values.put("STATUS", activeStatus);
        values.put("BOOK_ID", bookId);
        values.put("CREATED", createdAt);
        values.put("UPDATED", updatedAt);


        // replace inserts the row, or deletes any row it conflicts with on a unique key and
        // inserts this one, so calling it again with the same key overwrites rather than adds.
        long result = db.replace("EBOOK_BULK_DATA", null, values);

        // replace returns -1 on failure, so true means the row was written.
        return result != -1;
    }

    //INSERT RESET LEVEL DATA
    public boolean insertClearingBookState(String id, String username, String bookId, int attempt, String createdAt, String updateAt) {
        DebugLog.log(TAG, "insertClearingBookStateData: ", false);
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("ID", id);
        values.put("USERNAME", username);
        values.put("BOOK_ID", bookId);
        values.put("ATTEMPT", attempt);
        values.put("CREATED_AT", createdAt);
        values.put("UPDATED_AT", updateAt);


        // Insert-or-replace, so repeated calls for a row with the same key keep a single record
        // with the newest attempt count.
        long result = db.replace("EBOOK_USER_RESET_LEVEL_DATA", null, values);

        return result != -1;
    }

    //INSERT COPY DATA
    public boolean insertCopyData(String usernameBookName, String bookName, JSONArray copyDetails, String updatedAt, String username) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("USERNAME_BOOK_NAME", usernameBookName);
        values.put("BOOK_NAME", bookName);
        // The array is stored as its JSON text; a null array is stored as the text "null", which
        // the readers below cannot parse as an array.
        values.put("COPY_DETAILS", String.valueOf(copyDetails));
        values.put("UPDATED_AT", updatedAt);
        values.put("USERNAME", username);


        // Replaces any conflicting row, so the newest copy details overwrite older ones for the
        // same key.
        long result = db.replace("EBOOK_USER_COPY_DATA", null, values);

        return result != -1;
    }

    //INSERT DOWNLOAD RESTART DATA
    public boolean insertDownloadRestartData(String bookId, String username, String downloadData, String downloadStatus, String callBackId) {
        DebugLog.log(TAG, "insertDataForRestart: ", false);
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("bookId", bookId);
        values.put("username", username);
        values.put("callBackID", callBackId);
        values.put("download_data", downloadData);
        values.put("downloadstatus", downloadStatus);


        // Because bookId is the primary key of this table, a second user's row for the same book
        // replaces the first user's row.
        long result = db.replace("BOOK_DOWNLOAD_STATUS_INFO_TBL", null, values);


        return result != -1;
    }

    //INSERT BOOK_DETAILS
    public boolean insertBookDetails(String bookId, String userId, String bookName, String layout, String localPaths, String downloadStatus
            , String theme, int level, String coaching_book, String updatedAt, boolean isSynced) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("bookId", bookId);
        values.put("username", userId);
        values.put("bookName", bookName);
        values.put("layout", layout);
        values.put("localDownloadPaths", localPaths);
        values.put("level", level);
        values.put("theme", theme);
        values.put("coaching_book", coaching_book);
        values.put("downloadStatus", downloadStatus);
        values.put("updatedAt", updatedAt);
        // Booleans in ContentValues are stored by SQLite as 1 or 0, which getDownloadedBooks reads
        // back with getInt.
        values.put("isSynced", isSynced);

        // Full-row replace: every column is written from the arguments, including
        // localDownloadPaths.
        long result = db.replace("BOOK_DETAILS", null, values);

        return result != -1;
    }

    //check user already present in DB
    public boolean hasUser(String username) {
        SQLiteDatabase db = this.getReadableDatabase();

        // try-with-resources closes the cursor on both return paths.
        try (Cursor cursor = db.rawQuery("SELECT * FROM USERS WHERE USERNAME=? ", new String[]{username})) {
            if (cursor != null && cursor.getCount() >= 1) {
                return true;
            }
        }


        return false;
    }

    //update BOOK_DETAILS
    public boolean updateBookDetails(String bookId, String userId, String bookName, String layout,String downloadStatus
            , String theme, int level, String coaching_book, String updatedAt, boolean isSynced) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        // bookId and username are rewritten with the same values the where clause matches, so they
        // do not change; localDownloadPaths is not in the values and keeps its stored value.
        values.put("bookId", bookId);
        values.put("username", userId);
        values.put("bookName", bookName);
        values.put("layout", layout);
        values.put("level", level);
        values.put("theme", theme);
        values.put("coaching_book", coaching_book);
        values.put("downloadStatus", downloadStatus);
        values.put("updatedAt", updatedAt);
        values.put("isSynced", isSynced);

        // Only an existing row for this book and user is changed; no row is inserted when none
        // matches.
        long result = db.update("BOOK_DETAILS", values, "bookId=? AND username=?", new String[]{bookId, userId});

        // update returns the number of rows changed, so false means no row matched.
        return result > 0;
    }

    //INSERT INTERJECTION DATA
    public boolean insertInterjectionData(String keyid, String userId, String bookName, String callOutId, String state,
                                          String keyData, int isAdded) {
        DebugLog.log(TAG, "insertBookAnnotationBookMarksData: ", false);
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("KEY_ID", keyid);
        values.put("USER_ID", userId);
        values.put("BOOK_NAME", bookName);
        values.put("CALLOUT_ID", callOutId);
        values.put("STATE", state);
        values.put("KEY_DATA", keyData);
        values.put("IS_ADDED", isAdded);


        // Insert-or-replace into the interjection table, whose rows getInterjectionList and
        // getInterjectionArray read back by USER_ID and BOOK_NAME.
        long result = db.replace("EBOOK_INTERJECTION_DATA", null, values);

        return result != -1;
    }

    //Configuration Table
    public boolean insertConfigChange(String configName, String updatedAt, String value) {
        DebugLog.log(TAG, "insertACESLoginData: ", false);
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("CONFIG_NAME", configName);
        values.put("UPDATED_AT", updatedAt);
        // getConfigChange later parses VALUE as a JSON object, so this text should be JSON object
        // text.
        values.put("VALUE", value);

        // Insert-or-replace, so writing the same config again keeps a single row when CONFIG_NAME
        // is a unique key.
        long result = db.replace("EBOOK_CONFIG_CHANGE_SETS", null, values);

        return result != -1;
    }

    //INSERT PAGE_RETAIN
    public boolean insertPageRetain(String userId, String bookName, String pageRetainId, String updateAt) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("USER_ID", userId);
        values.put("BOOK_NAME", bookName);
        values.put("PAGE_RETAIN_ID", pageRetainId);
        values.put("UPDATED_AT", updateAt);


        // Insert-or-replace, so saving the position again overwrites the earlier record when the
        // row's key matches.
        long result = db.replace("EBOOK_PAGE_RETAIN_DATA", null, values);

        return result != -1;
    }

    //Clear ClearDownloadStatusTable
    public void clearDownloadStatusTable() {


        SQLiteDatabase db = this.getWritableDatabase();
        // Removes the restart rows of every user and every book, not just one user's.
        db.execSQL("delete from BOOK_DOWNLOAD_STATUS_INFO_TBL");

    }

    //INSERT DATA IN TO USER_TABLE
    public boolean insertAcesLoginData(String username, String displayName, String oupId, String role, String jwt, String accessKey
            , String secretKey, String securityToken, String organisationDetails, String licenses, int level) {
        DebugLog.log(TAG, "insertACESLoginData: ", false);
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("USERNAME", username);
        values.put("DISPLAY_NAME", displayName);
        values.put("OUP_ID", oupId);
        values.put("ROLE", role);
        values.put("JWT", jwt);
        values.put("ACCESS_KEY", accessKey);
        values.put("SECRET_KEY", secretKey);
        values.put("SECURITY_TOKEN", securityToken);
        // ORG_ID and LICENSES are stored as raw text, and getUserDetails parses both back as JSON
        // arrays.
        values.put("ORG_ID", organisationDetails);
        values.put("LEVEL", level);

        values.put("LICENSES", licenses);

        // Insert-or-replace, so a second login for a conflicting key overwrites the stored user
        // record and credentials.
        long result = db.replace("USERS", null, values);

        return result != -1;
    }

    //UPDATE USER_TABLE
    public boolean updateUser(String username, String displayName, String oupId
            , String role, String jwt, String accessKey, String secretKey, String securityToken, String orgId, String licensesData, int level) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("DISPLAY_NAME", displayName);
        values.put("OUP_ID", oupId);
        values.put("ROLE", role);
        values.put("JWT", jwt);
        values.put("ACCESS_KEY", accessKey);
        values.put("SECRET_KEY", secretKey);
        values.put("SECURITY_TOKEN", securityToken);
        values.put("ORG_ID", orgId);
        values.put("LEVEL", level);
        values.put("LICENSES", licensesData);


        // Matches by USERNAME only and never inserts; it returns false when no stored user has
        // that name.
        long result = db.update("USERS", values, "USERNAME=?", new String[]{username});
        return (result > 0);
    }

    //UPDATE BULK_DATA TABLE
    public boolean updateAnnotationBookmark(String id, String keyData, int isAdded, int isUpdated, int isDeleted, String activeStatus, String updatedAt) {
        DebugLog.log(TAG, "updateAnnotationBookmarks", false);
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("KEY_DATA", keyData);
        values.put("IS_ADDED", isAdded);
        values.put("IS_UPDATED", isUpdated);
        values.put("IS_DELETED", isDeleted);
        values.put("STATUS", activeStatus);
        values.put("UPDATED", updatedAt);


        // Matched by ID alone; BOOK_ID, USER_ID and CREATED keep their stored values.
        long result = db.update("EBOOK_BULK_DATA", values, "ID=?", new String[]{id});
        return (result > 0);
    }

    //update local path and DOWNLOAD_STATUS field
    public boolean updateDownloadLocalFilePath(String bookId, String userId, String downloadStatus, String localPath) {
        DebugLog.log(TAG, "updateDownloadLocalFilePath", false);
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("localDownloadPaths", localPath);
        values.put("downloadStatus", downloadStatus);


        // Changes only the path and the status, for the row of this book and user.
        long result = db.update("BOOK_DETAILS", values, "bookId=? AND username=?", new String[]{bookId, userId});
        return (result > 0);
    }

    //update DOWNLOAD_STATUS field
    public boolean updateDownloadedBookFlag(String bookId, String userId, String flag) {
        DebugLog.log(TAG, "updateDownloadedBookFlag " + flag, false);
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        // username is set to the same value it is matched on, so only downloadStatus actually
        // changes.
        values.put("username", userId);
        values.put("downloadStatus", flag);


        // Returns false when the book is not recorded for that user, and nothing is written then.
        long result = db.update("BOOK_DETAILS", values, "bookId=? AND username=?", new String[]{bookId, userId});

        return (result > 0);
    }

    ///update DOWNLOAD_STATUS field[pending] in mobile DB
    public boolean markPending(String bookId) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("downloadStatus", "pending");

        // Matches by bookId only, so every user's row for that book is marked 'pending'.
        long result = db.update("BOOK_DETAILS", values, "bookId=? ", new String[]{bookId});

        return (result > 0);
    }

    ///replace the pending download status of the user's books with the given one
    public boolean resetPendingDownloads(String userId, String downloadStatus) {
        DebugLog.log(TAG, "updateDownloadedBookFlag " + downloadStatus, false);
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("username", userId);
        values.put("downloadStatus", downloadStatus);


        // Only rows still 'pending' change. For example, a user with two 'pending' books and one
        // 'complete' book, called with 'failed', gets both pending rows set to 'failed' and the
        // result true.
        long result = db.update("BOOK_DETAILS", values, "username=? AND downloadStatus=?", new String[]{userId, "pending"});
        return (result > 0);
    }

    ///delete restart data
    public boolean deleteDownloadStatus(String bookId, String userId) {

        SQLiteDatabase db = this.getWritableDatabase();


        // Removes the restart row only when both book and user match; false means there was
        // nothing to delete.
        long result = db.delete("BOOK_DOWNLOAD_STATUS_INFO_TBL", "bookId=? AND username=?", new String[]{bookId, userId});
        return (result > 0);
    }


    //update isSynced flag of completed books
    public boolean updateIsSyncedFlag(boolean isSynced) {
        DebugLog.log(TAG, "updateIsSyncedFlag ", false);
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("isSynced", isSynced);


        // Applies to every user's rows with status 'complete'; rows still marked 'update' keep
        // their flag.
        long result = db.update("BOOK_DETAILS", values, "downloadStatus=?", new String[]{"complete"});
        return (result > 0);
    }


    //BULK_DATA TABLE(GET ALL DATA )
    public ArrayList<JSONObject> getAnnotationBookmarksForSync(String bookId, String userId) {

        SQLiteDatabase db = this.getReadableDatabase();

        // Returns entries of every STATUS for the book and user, unlike
        // getAnnotationBookmarksArray, which filters on STATUS.
        Cursor cursor = db.rawQuery("select * from EBOOK_BULK_DATA where BOOK_ID =? AND USER_ID =? ", new String[]{bookId, userId});

        DebugLog.log("Cursor = ", cursor + "", false);
        ArrayList<JSONObject> bulkDatalist = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {

                //KEY_DATA
                String keyData = cursor.getString(cursor.getColumnIndexOrThrow("KEY_DATA"));
                try {
                    // Only the parsed KEY_DATA goes into the list; the ID, flags and status
                    // columns are not added.
                    JSONObject object = new JSONObject(keyData);
                    bulkDatalist.add(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());


        }
        DebugLog.log(TAG, "getAnnotationBookmarksListForSyncData: " + bulkDatalist, false);
        return bulkDatalist;
    }

    //BULK_DATA TABLE
    public JSONArray getAnnotationBookmarksArray(String bookId, String userId, String activeStatus) {

        SQLiteDatabase db = this.getReadableDatabase();

        // Filters on STATUS as well, so only entries whose stored status equals activeStatus are
        // returned.
        Cursor cursor = db.rawQuery("select * from EBOOK_BULK_DATA where BOOK_ID =? AND USER_ID =? AND STATUS =?", new String[]{bookId, userId, activeStatus});

        DebugLog.log("Cursor = ", cursor + "", false);
        JSONArray jsonArray = new JSONArray();

        if (cursor.moveToFirst()) {
            do {

                String id = cursor.getString(cursor.getColumnIndexOrThrow("ID"));
                String keyData = cursor.getString(cursor.getColumnIndexOrThrow("KEY_DATA"));
                String status = cursor.getString(cursor.getColumnIndexOrThrow("STATUS"));
                String updatedAt = cursor.getString(cursor.getColumnIndexOrThrow("UPDATED"));
                try {
                    // Example: KEY_DATA {"page":4} from row ID "a1" with status "active" comes
                    // back as {"page":4,"id":"a1","activeStatus":"active","updated":...}.
                    JSONObject object = new JSONObject(keyData);
                    // These puts overwrite any keys of the same name that were stored inside
                    // KEY_DATA.
                    object.put("id", id);
                    object.put("activeStatus", status);
                    object.put("updated", updatedAt);
                    jsonArray.put(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());


        }
        cursor.close();
        DebugLog.log(TAG, "ListOfBooksDownloaded1: " + jsonArray, false);
        return jsonArray;
    }

    //CONFIG TABLE
    public JSONObject getConfigChange(String configname) {

        SQLiteDatabase db = this.getReadableDatabase();

        // Reads the stored change set for one config name.
        Cursor cursor = db.rawQuery("select * from EBOOK_CONFIG_CHANGE_SETS where CONFIG_NAME =?  ", new String[]{configname});

        DebugLog.log("Cursor = ", cursor + "", false);
        JSONObject object = new JSONObject();

        if (cursor != null && cursor.getCount() != 0) {


            if (cursor.moveToFirst()) {
                do {

                    String configName = cursor.getString(cursor.getColumnIndexOrThrow("CONFIG_NAME"));
                    String value = cursor.getString(cursor.getColumnIndexOrThrow("VALUE"));
                    String updatedAt = cursor.getString(cursor.getColumnIndexOrThrow("UPDATED_AT"));

                    try {
                        // VALUE is parsed before any put, so if it is not a JSON object this row
                        // adds nothing and the result can stay empty.
                        JSONObject jsonObjectValue = new JSONObject(value);
                        object.put("configName", configName);
                        object.put("value", jsonObjectValue);
                        object.put("updatedAt", updatedAt);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());


            }
        }
        DebugLog.log(TAG, "getClearingBookStateDataForUser: " + object, false);
        return object;
    }

    //get COPY_LIMIT TABLE
    public JSONObject getCopyData(String usernameBookName, String bookName) {

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("select * from EBOOK_USER_COPY_DATA where USERNAME_BOOK_NAME =? AND BOOK_NAME =? ", new String[]{usernameBookName, bookName});

        DebugLog.log("Cursor = ", cursor + "", false);
        // Stays null when no row matches, unlike the other single-object readers, which return an
        // empty object.
        JSONObject object = null;

        if (cursor != null && cursor.getCount() != 0) {


            if (cursor.moveToFirst()) {
                do {


                    String usernameBookName1 = cursor.getString(cursor.getColumnIndexOrThrow("USERNAME_BOOK_NAME"));
                    String bookName1 = cursor.getString(cursor.getColumnIndexOrThrow("BOOK_NAME"));
                    String copyDetails = cursor.getString(cursor.getColumnIndexOrThrow("COPY_DETAILS"));
                    String updatedAt = cursor.getString(cursor.getColumnIndexOrThrow("UPDATED_AT"));
                    String username = cursor.getString(cursor.getColumnIndexOrThrow("USERNAME"));

                    try {
                        // A new object is made for each row, so the last row wins. If that row's
                        // COPY_DETAILS fails to parse, the result is an empty object rather than
                        // null.
                        object = new JSONObject();
                        // COPY_DETAILS is the array text written by insertCopyData; the stored
                        // text "null" fails here.
                        JSONArray array = new JSONArray(copyDetails);
                        object.put("username_bookName", usernameBookName1);
                        object.put("bookName", bookName1);
                        object.put("copyDetails", array);
                        object.put("updatedAt", updatedAt);
                        object.put("username", username);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());


            }
        }
        DebugLog.log(TAG, "ListOfBooksDownloaded1: " + object, false);
        return object;
    }


    ///GET ALL  copy limit list  EBOOK_USER_COPY_DATA table
    public ArrayList<JSONObject> getCopyListForSync(String userId, String bookId) {

        SQLiteDatabase db = this.getReadableDatabase();

        // userId is matched against USERNAME and bookId against BOOK_NAME.
        Cursor cursor = db.rawQuery("select * from EBOOK_USER_COPY_DATA where USERNAME =? AND BOOK_NAME =? ", new String[]{userId, bookId});

        DebugLog.log("Cursor = ", cursor + "", false);
        ArrayList<JSONObject> bulkDatalist = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {

                String usernameBookName1 = cursor.getString(cursor.getColumnIndexOrThrow("USERNAME_BOOK_NAME"));
                String bookName1 = cursor.getString(cursor.getColumnIndexOrThrow("BOOK_NAME"));
                String copyDetails = cursor.getString(cursor.getColumnIndexOrThrow("COPY_DETAILS"));
                String updatedAt = cursor.getString(cursor.getColumnIndexOrThrow("UPDATED_AT"));
                String username = cursor.getString(cursor.getColumnIndexOrThrow("USERNAME"));

                try {
                    JSONObject object = new JSONObject();
                    // A row whose COPY_DETAILS is not array text is left out, because the array is
                    // parsed before the object is added.
                    JSONArray array = new JSONArray(copyDetails);
                    object.put("username_bookName", usernameBookName1);
                    object.put("bookName", bookName1);
                    object.put("copyDetails", array);
                    object.put("updatedAt", updatedAt);
                    object.put("username", username);
                    bulkDatalist.add(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());


        }
        DebugLog.log(TAG, "getCopyLimitListForSyncData: " + bulkDatalist, false);
        return bulkDatalist;
    }


    ///get restart data
    public String getPendingCallbackId(String bookId, String username) {

        String callbackId = null;
        SQLiteDatabase db = this.getReadableDatabase();

        ///check this username  and  bookId is pending or not
        Cursor cursor = db.rawQuery("select * from BOOK_DOWNLOAD_STATUS_INFO_TBL where username=? AND bookId=? AND downloadstatus = 'pending' ", new String[]{username, bookId});

        // Looks only at rows still marked 'pending' for this user and book, so a finished or
        // cleared download yields null.
        DebugLog.log("Cursor = ", cursor + "", false);

        // In the table created here, rows are keyed by bookId, so at most one row can match.
        if (cursor.moveToFirst()) {
            do {

                DebugLog.log("Cursor = ", cursor.getString(cursor.getColumnIndexOrThrow("download_data")), false);

                // If several rows did match, the last row's callback id would be returned.
                callbackId = cursor.getString(cursor.getColumnIndexOrThrow("callBackID"));

            } while (cursor.moveToNext());
        }
        cursor.close();

        DebugLog.log(TAG, "ListOfBooksDownloaded: " + callbackId, false);

        return callbackId;
    }

    /**
     * Returns the stored download_data text of every pending restart row for the user.
     */
    public ArrayList<String> getPendingDownloadData(String username) {

        ArrayList<String> downloadId = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        ///check this username data  pending
        Cursor cursor = db.rawQuery("select * from BOOK_DOWNLOAD_STATUS_INFO_TBL where username=? AND downloadstatus = 'pending' ", new String[]{username});

        DebugLog.log("Cursor = ", cursor + "", false);

        // An empty result leaves the list empty, so callers get an empty list rather than null.
        if (cursor != null && cursor.getCount() != 0) {


            if (cursor.moveToFirst()) {
                do {

                    DebugLog.log("Cursor = ", cursor.getString(cursor.getColumnIndexOrThrow("download_data")), false);
                    // Values are added in cursor order, one per pending row.
                    downloadId.add(cursor.getString(cursor.getColumnIndexOrThrow("download_data")));
                } while (cursor.moveToNext());
            } DebugLog.log(TAG, "ListOfBooksDownloaded: " + downloadId, false);
        }


        // The same list is returned whether or not any row matched.
        return downloadId;
    }

}
