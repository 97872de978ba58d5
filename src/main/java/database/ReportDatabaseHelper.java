/*
 * An SQLite database with two tables: REPORTS, which has one column per name in REPORT_COLUMNS,
 * and PARENTAL_REPORTS, which holds an action code and JSON text. The single instance is bound to
 * the application context and creates both tables the first time the database is opened. The save
 * methods insert one row and return whether the insert worked. The get methods read every row in
 * ID order into a JSONArray and leave the rows in place.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton helper for the reports database: reading session reports and parental reports, each
 * kept until it is read back for sending.
 */
public class ReportDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "eReaderReports.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * Three places depend on this order: the schema built in onCreate, the row array in saveReport
     * and the cursor indexes in getBulkReports. A new column has to go in at the same position in
     * all of them, and in saveReport's parameter list as well.
     */
    private static final String[] REPORT_COLUMNS = {"SessionId", "Username", "Bookpath", "Bookname", "BookLayout",
            "StartTime", "EndTime", "SessionEndReason", "CurrentUserAttempt", "DeviceName", "DeviceOS", "DeviceOSVersion",
            "BrowserName", "BrowserVersion", "AccessKey", "EntryName", "EntryState", "PrimaryAction", "SecondaryAction",
            "CurrentState", "NextState", "EntrySource", "ActionTimeStamp", "CreatedAt"};

    private static ReportDatabaseHelper instance;

    private ReportDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * This method is not synchronized. It holds the application context, so the static instance
     * keeps no Activity alive.
     */
    public static ReportDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ReportDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder columns = new StringBuilder();
        for (String column : REPORT_COLUMNS) {
            // Only CurrentUserAttempt is typed INTEGER. The loop builds ", SessionId TEXT,
            // Username TEXT, …, CurrentUserAttempt INTEGER, …", and that text is appended after
            // the ID column.
            columns.append(", ").append(column).append(column.equals("CurrentUserAttempt") ? " INTEGER" : " TEXT");
        }
        db.execSQL("CREATE TABLE REPORTS (ID INTEGER PRIMARY KEY AUTOINCREMENT" + columns + ")");
        db.execSQL("CREATE TABLE PARENTAL_REPORTS (ID INTEGER PRIMARY KEY AUTOINCREMENT, ACTION_CODE TEXT, DATA TEXT)");
    }

    /**
     * With DATABASE_VERSION at 1 there is nothing to migrate. If the version were raised, existing
     * tables would stay exactly as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean saveReport(String sessionId, String username, String bookPath, String bookName, String bookLayout,
                              String startTime, String endTime, String sessionEndReason, int currentUserAttempt, String deviceName,
                              String deviceOS, String deviceOSVersion, String browserName, String browserVersion, String accessKey,
                              String entryName, String entryState, String primaryAction, String secondaryAction, String currentState,
                              String nextState, String entrySource, String actionTimeStamp, String createdAt) {
        Object[] row = {sessionId, username, bookPath, bookName, bookLayout, startTime, endTime, sessionEndReason,
                currentUserAttempt, deviceName, deviceOS, deviceOSVersion, browserName, browserVersion, accessKey, entryName,
                entryState, primaryAction, secondaryAction, currentState, nextState, entrySource, actionTimeStamp, createdAt};
        ContentValues values = new ContentValues();
        for (int i = 0; i < REPORT_COLUMNS.length; i++) {
            // String.valueOf turns the int attempt into decimal text, which the INTEGER column
            // stores as a number, for example 3. A null argument is stored as the four-letter text
            // "null", not as SQL NULL.
            values.put(REPORT_COLUMNS[i], String.valueOf(row[i]));
        }
        // insert returns -1 when the row could not be written, so false means nothing was stored.
        return getWritableDatabase().insert("REPORTS", null, values) != -1;
    }

    public JSONArray getBulkReports() throws JSONException {
        JSONArray reports = new JSONArray();
        try (Cursor cursor = getReadableDatabase().query("REPORTS", REPORT_COLUMNS, null, null, null, null, "ID")) {
            while (cursor.moveToNext()) {
                JSONObject report = new JSONObject();
                for (int i = 0; i < REPORT_COLUMNS.length; i++) {
                    // The query asks for REPORT_COLUMNS in order, so cursor index i is column name
                    // i. The attempt is read back as an int and every other column as a string.
                    report.put(REPORT_COLUMNS[i], REPORT_COLUMNS[i].equals("CurrentUserAttempt") ? cursor.getInt(i) : cursor.getString(i));
                }
                reports.put(report);
            }
        }
        return reports;
    }

    public boolean saveParentalReport(String actionCode, String data) {
        ContentValues values = new ContentValues();
        values.put("ACTION_CODE", actionCode);
        values.put("DATA", data);
        return getWritableDatabase().insert("PARENTAL_REPORTS", null, values) != -1;
    }

    public JSONArray getParentalReports() throws JSONException {
        JSONArray reports = new JSONArray();
        try (Cursor cursor = getReadableDatabase().query("PARENTAL_REPORTS", new String[]{"ACTION_CODE", "DATA"}, null, null, null, null, "ID")) {
            while (cursor.moveToNext()) {
                JSONObject report = new JSONObject();
                report.put("actionCode", cursor.getString(0));
                // DATA must hold the text of a JSON object. Any other text throws a JSONException
                // out of the method, and the caller gets no partial array.
                report.put("data", new JSONObject(cursor.getString(1)));
                reports.put(report);
            }
        }
        return reports;
    }
}
