/*
 * Runs a WebView-based e-book reader and acts as the native side of its JavaScript bridge. The
 * page calls NativeBridgeConn.call, the request is posted to a main-thread Handler, and
 * dispatchJsMessage routes it by its "method" field to a handler. Each handler answers by running
 * NativeBridge.resultForCallback in the WebView with the caller's callback id. Handlers read and
 * write users, annotations, interjections, page-retain, copy, reset-level, config and report
 * records through two database helpers, plus a per-user Library.json under the files directory.
 * Book downloads become epub, search-index, cover, metadata and map tasks on a DownloadQueue, and
 * a book completes once its map progress reaches 100. State shared across calls includes
 * currentUserId (which names every per-user folder), isNetworkAvailable, pendingBookPaths and
 * mapProgress, so user details must be stored or loaded before path-based calls find the right
 * files.
 */
package com.belvimex.ebookreader.Activities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.auth0.android.jwt.Claim;
import com.auth0.android.jwt.JWT;
import com.google.gson.Gson;

import api.ApiClient;
import api.ApiService;
import api.CommonApiHandler;
import config.ApiConfig;
import common.NetworkChangeReceiver;
import app.database.DatabaseHelper;
import database.ReportDatabaseHelper;
import databinding.ActivityMainBinding;
import download.DebugLog;
import download.DownloadQueue;
import download.DownloadTask;
import download.ServiceFetchTask;
import fragment.ExternalUrlFragment;
import listener.ProgressListener;
import server.LocalServer;
import tracker.ProgressTracker;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The overrides onSuccess, onFailure, onDownloadProgressUpdate, onTaskCompleted and onTaskEnded
 * come from the three implemented interfaces; the last two have empty bodies. The activity passes
 * itself as the listener to ServiceFetchTask, DownloadQueue and each DownloadTask, so all of their
 * reports arrive on this one object.
 */
public class MainActivity extends AppCompatActivity implements DownloadQueue.QueueListener, ProgressListener, ServiceFetchTask.FetchCallback {

    private static final String TAG = "MainActivity";
    /**
     * Bundled asset page that openPlayStoreAndReload loads into the WebView after sending the user
     * to the store, in place of the reader page.
     */
    private final String loadingUrl = "file:///android_asset/loading/index.html";
    private LocalServer localServer;
    public ActivityMainBinding binding;
    /**
     * networkReceiver is registered for the system connectivity action, while networkStateReceiver
     * listens for an app-local broadcast carrying the isNetworkAvailable extra. Both are
     * registered in onStart and removed in onStop, so they are active only while the activity is
     * started.
     */
    private NetworkChangeReceiver networkReceiver;
    private BroadcastReceiver networkStateReceiver;
    private ApiService apiService;
    private CommonApiHandler commonApiHandler;
    private DownloadQueue downloadQueue;
    private ReportDatabaseHelper reportDatabase;
    /**
     * Folder and file paths collected while one book's download tasks are queued. queueMapTasks
     * joins them with commas into the pending row's local file path, and handleDownloadProgress
     * clears them when the book completes. downloadEpub replaces the list with a new one for each
     * book, so only the latest book's paths are held.
     */
    private ArrayList<String> pendingBookPaths;
    /**
     * Carries the id generated by a "visited" interjection update into the following "complete"
     * update so both records share one id. It is cleared to an empty string after a successful
     * complete and is null until the first visited update in this activity.
     */
    private String interjectionId;
    private DatabaseHelper bookDatabase;
    private WebView webView;
    /**
     * Account id of the signed-in user, set by storeUserDetails and getUserDetails. It names the
     * user's folder under ROOT_FOLDER and is the database user key for downloads. Before either
     * call runs it is null, and string concatenation then puts the text "null" into paths.
     */
    private String currentUserId;
    /**
     * Created anew in every downloadEpub call. joinBookIds dereferences it once per list element,
     * so it must exist whenever joinBookIds runs on a non-empty list.
     */
    private ProgressTracker progressTracker;
    private MessageHandler messageHandler;
    /**
     * Starts false and changes only through networkStateReceiver. It decides whether listed pages
     * open externally, whether pending downloads are restarted, whether getOfflineDetails may
     * return stored books without Library.json, and whether handleDownloadProgress completes a
     * book.
     */
    boolean isNetworkAvailable;
    /**
     * Running progress of the current book's map files; handleDownloadProgress adds to it and sets
     * it back to 0 once the book completes.
     */
    double mapProgress = 0;


    /**
     * Builds the view, opens the databases, prepares the bridge handler, configures and loads the
     * WebView, and starts the download queue. The order matters: the WebView comes from the
     * binding, and the handler must exist before the page can call the bridge.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The binding has to be inflated and set as content before webView is read from it;
        // configureWebView below uses that field.
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        webView = binding.webView;

        // The same DebugLog cache clearing that logOut performs, run at every activity creation.
        DebugLog.clearCache(MainActivity.this);

        commonApiHandler = new CommonApiHandler();
        apiService = ApiClient.getClient().create(ApiService.class);

        // Starts the app version check with this activity as its callback; the result is handled
        // in onSuccess, which may show an update dialog.
        new ServiceFetchTask(this).execute();

        // Every stored cookie is removed at start-up, so web sessions from a previous launch do
        // not carry over; the boolean result goes to onCookiesRemoved, which ignores it.
        CookieManager.getInstance().removeAllCookies(aBoolean -> onCookiesRemoved(aBoolean));
        bookDatabase = DatabaseHelper.getInstance(this);

        reportDatabase = ReportDatabaseHelper.getInstance(this);
        // The book database is opened once here; every handler below assumes it is already open.
        bookDatabase.open();

        DebugLog.log("Internal Path", "" + new File(getFilesDir(), "filename"), false);

        // The handler is built on the main thread here, so messages that JsInterface sends from
        // the WebView's bridge thread are handled on the main thread, where WebView calls are
        // allowed.
        if (messageHandler == null) {
            messageHandler = new MessageHandler(this);
        }
        // Must exist before any download is queued, because the queue methods append to it.
        pendingBookPaths = new ArrayList<>();
        // The port number given here is the same one used in loadHomePage's URL; change both
        // together.
        localServer = new LocalServer(this, 8080);

        // configureWebView also loads the home page. Bridge calls from that page go through
        // messageHandler on this same thread, so they run only after onCreate returns, by which
        // time downloadQueue has been created as well.
        configureWebView();

        downloadQueue = new DownloadQueue(this);
        // One queue serves every book download for the life of the activity.
        downloadQueue.start();

        // Back press never navigates inside the WebView; it always asks whether to close the app.
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                showLogoutConfirmDialog();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);

    }

    /**
     * The result of cookie removal is not used.
     */
    private static void onCookiesRemoved(Boolean aBoolean) {
    }

    /**
     * Registers both network receivers each time the activity becomes visible, then restarts
     * pending downloads if the network was last reported as available.
     */
    @Override
    protected void onStart() {
        // Only broadcasts sent through LocalBroadcastManager with this action reach the receiver
        // below.
        IntentFilter intentFilter = new IntentFilter("com.learningmate.ebookreader.networkstate");
        networkStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra counts as disconnected. On each connected report,
                // syncPendingBooks restarts downloads whose stored status is fail or update.
                isNetworkAvailable = intent.getBooleanExtra("isNetworkAvailable", false);
                String status = isNetworkAvailable ? "Connected" : "Disconnected";

                if (status.equalsIgnoreCase("Connected")) {
                    isNetworkAvailable = true;
                    syncPendingBooks();
                } else {
                    isNetworkAvailable = false;
                }

            }
        };
        LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(networkStateReceiver, intentFilter);

        IntentFilter connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkReceiver = new NetworkChangeReceiver();
        // Registered with the system connectivity action and paired with the unregister call in
        // onStop.
        registerReceiver(networkReceiver, connectivityFilter);
        // isNetworkAvailable keeps its last value across stop and start, so restarting while it is
        // true resumes pending downloads at once; on the very first start it is still false and
        // nothing runs here.
        if (isNetworkAvailable) {
            syncPendingBooks();
        }
        super.onStart();
    }


    /**
     * Removes both receivers registered in onStart; networkStateReceiver is always set by then
     * because onStart runs before any onStop.
     */
    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(networkStateReceiver);
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }
        super.onStop();
    }

    /**
     * Sets up cookies, JavaScript, storage and caching for the reader page, registers the bridge
     * object and loads the home page. Must run after webView has been taken from the binding.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void configureWebView() {
        WebSettings webSettings = webView.getSettings();
        CookieManager cookieManager = CookieManager.getInstance();
        // Cookies, including third-party cookies for this WebView, are accepted while the page
        // runs; onCreate cleared any earlier ones.
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        // JavaScript must be on for the NativeBridgeConn interface to be reachable and for the
        // javascript: URLs that every handler uses to deliver its result.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowContentAccess(true);
        // File and content access are allowed, but the two file-URL settings below stop pages
        // loaded from file URLs from reading other files or cross-origin content.
        webSettings.setAllowFileAccess(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Mixed content is blocked, so an HTTPS page cannot load HTTP resources. LOAD_NO_CACHE
        // skips the HTTP cache, so every load fetches fresh content.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        DebugLog.log("webView version", webSettings.getUserAgentString(), false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        // Turns on remote debugging of web contents for every WebView in the app process, not just
        // this one.
        WebView.setWebContentsDebuggingEnabled(true);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {

            // Returns true only for the listed pages, which stops the WebView from loading them;
            // any other URL returns false and loads inside the WebView as usual.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest url) {
                DebugLog.log("Overload URL :==", url.getUrl().toString(), false);
                boolean isLoadedUrl = false;

                String enteredUrl = url.getUrl().toString();

                // These pages are opened in the external browser instead of the web view
                if (enteredUrl.equalsIgnoreCase("https://www.bookapp.example/terms-and-conditions") || enteredUrl.equalsIgnoreCase("https://www.publisher.example/privacy")
                        || enteredUrl.equalsIgnoreCase("https://www.publisher.example/legal") || enteredUrl.equalsIgnoreCase("https://support.bookapp.example/")
                        || enteredUrl.equalsIgnoreCase("https://www.bookapp.example/")) {
                    isLoadedUrl = true;
                    // When offline, a listed page is neither opened in a browser nor loaded in the
                    // WebView, because the method still returns true.
                    if (isNetworkAvailable) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.getUrl().toString()));
                        startActivity(intent);
                    } else {
                        System.out.println("else in shouldOverrideUrlLoading");
                    }
                }

                return isLoadedUrl;
            }
        });
        // The page reaches JsInterface.call through a global object named NativeBridgeConn;
        // answers come back later through NativeBridge.resultForCallback.
        webView.addJavascriptInterface(new JsInterface(), "NativeBridgeConn");
        // The interface is added before the first load so the home page can see it as soon as it
        // runs.
        loadHomePage();
    }

    /**
     * Loads the reader from localhost on the port given to LocalServer in onCreate, rather than
     * from a file URL.
     */
    public void loadHomePage() {
        webView.loadUrl("http://localhost:8080/android_asset/dist/index.html");
    }


    /**
     * Methods marked with JavascriptInterface run on the WebView's background bridge thread, so
     * this class only queues a message; the work and the reply happen later in dispatchJsMessage
     * on the main thread.
     */
    final class JsInterface {
        /**
         * functionName is only printed; the handler is chosen from the "method" field inside
         * params. The empty string returned is not the result: the page must wait for
         * resultForCallback with the same callBackId.
         */
        @JavascriptInterface
        public String call(final String functionName, final String params, int callBackId) {
            DebugLog.log(TAG + " CallBackId >>>>>", String.valueOf(callBackId), false);
            try {
                System.out.println("APP call -> " + functionName);
                Message msg = new Message();
                msg.obj = params;
                msg.arg1 = callBackId;
                // Code 200 sends the message to dispatchJsMessage; arg1 carries the callback id
                // through the handler unchanged.
                msg.what = 200;
                messageHandler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    /**
     * Uses the no-argument Handler constructor, so it is bound to the looper of the thread that
     * builds it, which is the main thread in onCreate. The weak reference lets the activity be
     * collected while messages are still queued; such messages are then dropped.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<MainActivity> activityRef;

        public MessageHandler(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }


        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            MainActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // 200: call from the web page, 201/202: failed calls, 303: low memory
            switch (msg.what) {
                case 200:
                    activity.dispatchJsMessage(msg.obj.toString(), msg.arg1);
                    break;

                case 201:
                    System.out.println("APP handle error Message");
                    break;

                case 202:
                    System.out.println("APP handle fail Message");
                    break;

                case 303:
                    DebugLog.log(TAG, "MEMORY_WARING_MESSAGE", false);
                    System.gc();
                    Runtime.getRuntime().gc();
                    break;
            }
        }
    }

    /**
     * params pass through DebugLog.decode and are parsed as JSON. The "method" field is compared
     * case-insensitively, so getuserdetails also matches getUserDetails. An unknown method, a
     * parse error or any exception thrown inside a handler is only printed, and the page then gets
     * no callback for that id.
     */
    private void dispatchJsMessage(String msg, int callbackId) {
        if (msg != null) {
            String jsonString = DebugLog.decode(msg);
            try {
                JSONObject jsonObj = new JSONObject(jsonString);
                String method = jsonObj.getString("method");
                DebugLog.log(TAG, "ParseJsonParameter string: " + method, false);

                if (method.equalsIgnoreCase("openExternalURLCallback")) {
                    openExternalUrl(jsonObj, callbackId);
                } else if (method.equalsIgnoreCase("commonAPICallBack")) {
                    commonApiCallback(jsonObj, callbackId);
                } else if (method.equalsIgnoreCase("storeUserDetails")) {
                    storeUserDetails(jsonObj, callbackId);
                } else if (method.equalsIgnoreCase("getUserDetails")) {
                    getUserDetails(jsonObj, callbackId);
                } else if (method.equalsIgnoreCase("getOfflineDetails")) {
                    getOfflineDetails(jsonObj, callbackId);
                } else if (method.equalsIgnoreCase("getOfflineDetailsData")) {
                    getOfflineDetailsData(jsonObj, callbackId);
                } else if (method.equalsIgnoreCase("storeLibraryDetails")) {
                    storeLibraryDetails(jsonObj, callbackId);
                } else if (method.equalsIgnoreCase("logOut")) {
                    logOut(jsonObj, callbackId);
                } else if (method.equalsIgnoreCase("downloadEpub")) {
                    downloadEpub(jsonObj, callbackId);
                } else if (method.equalsIgnoreCase("deleteEpub")) {
                    deleteEpub(jsonObj, callbackId);
                } else if (method.equalsIgnoreCase("getMetadata")) {
                    getMetadata(jsonObj, callbackId);
                } else if (method.equalsIgnoreCase("getUserEligibleBookIds")) {
                    getUserEligibleBookIds(jsonObj, callbackId);
                } else if (method.equalsIgnoreCase("getBuddyData")) {
                    getBuddyData(jsonObj, callbackId);
                } else if (method.equalsIgnoreCase("manageAnnotations")) {
                    manageAnnotations(jsonObj, callbackId);
                } else if (method.equalsIgnoreCase("manageInterjection")) {
                    manageInterjection(jsonObj, callbackId);
                } else if (method.equalsIgnoreCase("pageRetain")) {
                    pageRetain(jsonObj, callbackId);
                } else if (method.equalsIgnoreCase("userCopyDetails")) {
                    saveUserCopyDetails(jsonObj, callbackId);
                } else if (method.equalsIgnoreCase("syncData")) {
                    syncData(jsonObj, callbackId);
                } else if (method.equalsIgnoreCase("syncDataOffline")) {
                    syncDataOffline(jsonObj, callbackId);
                } else if (method.equalsIgnoreCase("getResetLevel")) {
                    getResetLevel(jsonObj, callbackId);
                } else if (method.equalsIgnoreCase("saveReportData")) {
                    saveReportData(jsonObj, callbackId);
                } else if (method.equalsIgnoreCase("bulkReports")) {
                    bulkReports(jsonObj, callbackId);
                } else if (method.equalsIgnoreCase("saveParentalReportData")) {
                    saveParentalReportData(jsonObj, callbackId);
                } else if (method.equalsIgnoreCase("parentalReports")) {
                    parentalReports(jsonObj, callbackId);
                } else if (method.equalsIgnoreCase("getAppVersion")) {
                    getAppVersion(jsonObj, callbackId);
                } else if (method.equalsIgnoreCase("getConfigChangeSet")) {
                    getConfigChangeSet(jsonObj, callbackId);
                } else if (method.equalsIgnoreCase("getInitialData")) {
                    getInitialData(jsonObj, callbackId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Reads one stored config by configName, the value that syncDataOffline wrote with
     * insertConfigChange. Unlike most replies, the JSON is placed as a raw object literal inside
     * the array rather than as a quoted, escaped string, so the page receives an object.
     */
    public void getConfigChangeSet(JSONObject jsonObject, int callBackID) {
        try {
            String method = jsonObject.getString("method");
            String configName = jsonObject.getString("configName");
            JSONObject configJson = bookDatabase.getConfigChange(configName);
            JSONObject jsonData = new JSONObject();
            jsonData.put("method", method);
            jsonData.put("configName", configName);
            jsonData.put("data", configJson);
            jsonData.put("status", true);
            String url = "javascript:NativeBridge.resultForCallback( '" + callBackID + "',[" + jsonData + " ])";
            webView.loadUrl(url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Packs the four sync arrays gathered by syncData under fixed keys and sends them in one
     * reply; userPrintData is always an empty array.
     */
    public void sendSyncDataCallback(int callbackID, String method, String userID, JSONArray bookMarksAndAnnotationOutSyncDataArray, JSONArray interjectionOutSyncDataArrayList, JSONArray pageRetainOutSyncDataArrayList, JSONArray copyLimitOutSyncDataArrayList) {
        JSONObject jsonData = new JSONObject();
        JSONArray printDataOutSyncDataArrayList = new JSONArray();
        try {
            jsonData.put("method", method);
            jsonData.put("userId", userID);
            jsonData.put("interjectionData", interjectionOutSyncDataArrayList);
            jsonData.put("annotationsAndBookmarkData", bookMarksAndAnnotationOutSyncDataArray);
            jsonData.put("pageRetainData", pageRetainOutSyncDataArrayList);
            jsonData.put("userCopyData", copyLimitOutSyncDataArrayList);
            jsonData.put("userPrintData", printDataOutSyncDataArrayList);
            // Backslashes are doubled before quotes are escaped so the JSON can sit inside a
            // single-quoted JavaScript string; in the other order the backslashes added for quotes
            // would be doubled too. Example: {"t":"it's \"x\""} becomes {"t":"it\'s \\"x\\""},
            // which the JavaScript literal turns back into the original JSON. The space before the
            // closing quote ends up in the string the page receives.
            String url = "javascript:NativeBridge.resultForCallback( '" + callbackID + "',['" + jsonData.toString().replace("\\", "\\\\").replace("'", "\\'") + " '])";
            webView.loadUrl(url);
            DebugLog.log(TAG + " syncDataCallBack", jsonData.toString(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gathers everything the reader needs to open one book in one reply: active annotations and
     * bookmarks, the book's Library.json entries, its reset attempt, and its page-retain record
     * for that attempt. annotationBookId, bookId, bookName and userId are all required in data; a
     * missing one throws and no reply is sent.
     */
    public void getInitialData(JSONObject jsonObject, int callBackID) {
        try {
            String method = jsonObject.getString("method");
            String annotationBookId = jsonObject.getJSONObject("data").getString("annotationBookId");
            String bookId = jsonObject.getJSONObject("data").getString("bookId");
            String bookName = jsonObject.getJSONObject("data").getString("bookName");
            String userId = jsonObject.getJSONObject("data").getString("userId");

            JSONObject dataJSON = jsonObject.getJSONObject("data");


            // Annotations are looked up by annotationBookId and the userId from the request, not
            // by currentUserId.
            JSONArray annotationDataArray = bookDatabase.getAnnotationBookmarksArray(annotationBookId, userId, "active");
            JSONObject annotationData = new JSONObject();
            annotationData.put("rows", annotationDataArray);

            JSONArray metadataArray = new JSONArray();
            JSONObject emptyJsonObject = new JSONObject();
            // Library.json is read from the folder named after the request's userId. A missing
            // file, or a file without a "data" array, yields empty metadata rather than an error.
            File libraryFile = new File(getFilesDir().getAbsolutePath() + "/" + ApiConfig.ROOT_FOLDER + "/" + userId + "/" + "Library.json");
            JSONObject libraryJson = libraryFile.exists() ? DebugLog.readJsonFile(libraryFile) : emptyJsonObject;
            JSONArray libraryBooks = libraryJson.has("data") ? libraryJson.getJSONArray("data") : new JSONArray();
            for (int i = 0; i < libraryBooks.length(); i++) {
                JSONObject bookJson = libraryBooks.getJSONObject(i);
                String libraryBookId = bookJson.getString("bookId");
                // Case-insensitive match; every matching entry is kept, in file order.
                if (libraryBookId.equalsIgnoreCase(bookId)) {
                    metadataArray.put(bookJson);
                }
            }

            JSONObject getMetadataJSON = new JSONObject();
            getMetadataJSON.put("data", metadataArray);
            getMetadataJSON.put("statusCode", 200);

            // With no matching library entry the request's bookId is used; otherwise the first
            // match's bookId is used, which can differ from the request only in letter case, for
            // example B12 against b12.
            String bookIdFromMetadata = metadataArray.length() == 0 ? bookId : getMetadataJSON.getJSONArray("data").getJSONObject(0).getString("bookId");
            DebugLog.log(TAG, "BookID from MEtadata -=-=-" + bookIdFromMetadata, false);

            // Reset state is read with the request's bookId when there is no library entry or the
            // first one has a JSON null bookId, and with bookIdFromMetadata otherwise. A missing
            // attempt field reads as 0 through optInt.
            JSONObject resetLevelJsonObject = metadataArray.length() == 0 || getMetadataJSON.getJSONArray("data").getJSONObject(0).isNull("bookId") ? bookDatabase.getClearingBookState(userId, bookId) : bookDatabase.getClearingBookState(userId, bookIdFromMetadata);
            int resetLevel = resetLevelJsonObject.optInt("attempt");

            JSONObject resetLevelJsonData = new JSONObject();
            JSONObject resultJSONObject = new JSONObject();
            resultJSONObject.put("attempt", resetLevel);
            resetLevelJsonData.put("result", resultJSONObject);
            resetLevelJsonData.put("status", true);

            JSONObject pageretainDataJSON = new JSONObject();
            // The page-retain keys include the reset attempt: userId u1, bookName Maths and
            // attempt 2 give u1_Maths_2 and Maths_2. pageRetain's get and save use u1_Maths with
            // no attempt suffix, so the two look up different keys.
            JSONObject pretainJSONObject = bookDatabase.getPageRetainData(userId + "_" + bookName + "_" + resetLevel, bookName + "_" + resetLevel);
            pageretainDataJSON.put("data", pretainJSONObject);
            pageretainDataJSON.put("statusCode", 200);

            DebugLog.log(TAG, "getInitialData == annotationData : " + annotationData.toString(), false);
            DebugLog.log(TAG, "getInitialData == data : " + dataJSON.toString(), false);
            DebugLog.log(TAG, "getInitialData == getMetadataJSON : " + getMetadataJSON.toString(), false);
            DebugLog.log(TAG, "getInitialData == resetLevelJsonData : " + resetLevelJsonData.toString(), false);
            DebugLog.log(TAG, "getInitialData == pageretainDataJSON : " + pageretainDataJSON.toString(), false);

            JSONArray printResultArray = new JSONArray();
            JSONObject printDataJSON = new JSONObject();
            printDataJSON.put("status", false);
            printDataJSON.put("result", printResultArray);

            // Only the empty printResultArray goes out as printdetails.
            sendInitialDataCallback(callBackID, annotationData, dataJSON, getMetadataJSON, method, resetLevelJsonData, pageretainDataJSON, printResultArray);


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes server data for offline use into the local database one category at a time, then
     * replies success only if every insert in every category returned true. All eight arrays must
     * be present even when empty; a missing one throws before anything is written and no reply is
     * sent. A parse error part-way leaves the earlier rows written and also sends no reply.
     */
    public void syncDataOffline(JSONObject jsonObject, int callBackID) {
        DebugLog.log("syncDataOffline = ", jsonObject.toString(), false);
        try {
            String method = jsonObject.getString("method");
            String userID = jsonObject.getString("userId");
            JSONArray save = jsonObject.getJSONArray("save");
            JSONArray update = jsonObject.getJSONArray("update");
            JSONArray delete = jsonObject.getJSONArray("delete");
            JSONArray interjection = jsonObject.getJSONArray("interjection");
            JSONArray pageRetain = jsonObject.getJSONArray("pageRetain");
            JSONArray userCopy = jsonObject.getJSONArray("userCopy");
            JSONArray resetLevel = jsonObject.getJSONArray("resetLevel");
            JSONArray configChangeSets = jsonObject.getJSONArray("configChangeSets");
            // Each flag starts true and is ANDed with every insert result in its category, so one
            // failed insert fails the whole sync while the other rows are still written.
            boolean saveStatus = true;
            boolean updateStatus = true;
            boolean deleteStatus = true;
            boolean interjectionStatus = true;
            boolean pageRetainStatus = true;
            boolean userCopyStatus = true;
            boolean resetLevelStatus = true;
            boolean configChangeSetStatus = true;

            if (save.length() > 0) {
                for (int i = 0; i < save.length(); i++) {
                    JSONObject list = save.getJSONObject(i);
                    String user = list.getString("user");
                    int anotationType = list.getInt("anotationType");
                    String bookId = list.getString("bookId");
                    String id = list.getString("id");
                    String created = list.getString("created");
                    String updated = list.getString("updated");
                    String data = list.toString();
                    String userID_BookID_anotationType = user + "_" + bookId + "_" + anotationType;
                    // Example key: user u1, bookId b7 and anotationType 2 give u1_b7_2. Saved rows
                    // are active and keep their own created and updated times; update rows below
                    // reuse created for both times, and delete rows are stored as inActive. The
                    // three cases differ only in the two arguments after the 1 and in the status
                    // text.
                    saveStatus &= bookDatabase.insertAnnotationBookmark(id, user, userID_BookID_anotationType, data, anotationType, 1,
                            -1, -1, "active", bookId, created, updated);
                }

            }
            if (update.length() > 0) {
                for (int i = 0; i < update.length(); i++) {
                    JSONObject list = update.getJSONObject(i);
                    String user = list.getString("user");
                    int anotationType = list.getInt("anotationType");
                    String bookId = list.getString("bookId");
                    String id = list.getString("id");
                    String created = list.getString("created");
                    String data = list.toString();
                    String userID_BookID_anotationType = user + "_" + bookId + "_" + anotationType;
                    updateStatus &= bookDatabase.insertAnnotationBookmark(id, user, userID_BookID_anotationType, data, anotationType, 1,
                            1, -1, "active", bookId, created, created);
                }
            }
            if (delete.length() > 0) {
                for (int i = 0; i < delete.length(); i++) {
                    JSONObject list = delete.getJSONObject(i);
                    String user = list.getString("user");
                    int anotationType = list.getInt("anotationType");
                    String bookId = list.getString("bookId");
                    String id = list.getString("id");
                    String created = list.getString("created");
                    String data = list.toString();
                    String userID_BookID_anotationType = user + "_" + bookId + "_" + anotationType;
                    deleteStatus &= bookDatabase.insertAnnotationBookmark(id, user, userID_BookID_anotationType, data, anotationType, 1,
                            1, 1, "inActive", bookId, created, created);

                }
            }
            if (interjection.length() > 0) {
                for (int i = 0; i < interjection.length(); i++) {
                    JSONObject list = interjection.getJSONObject(i);
                    String userId = list.getString("userId");
                    String calloutId = list.getString("calloutId");
                    String sessionId = list.getString("sessionId");
                    String bookName = list.getString("bookName");
                    String state = list.getString("state");
                    String type = list.getString("type");
                    String interjectionId = list.getString("id");
                    JSONObject interjectionJson = new JSONObject();
                    String userID_bookName_calloutId_userAttempt;

                    // userAttempt may be a plain number or an object with an attempt field.
                    // optJSONObject returns null for a number, and optInt then gives the number,
                    // or 0 if the field is absent. Example: u1, Maths, c3 and {"attempt":2} give
                    // the key u1_Maths_c3_2.
                    if (list.optJSONObject("userAttempt") == null) {

                        int userAttempt = list.optInt("userAttempt");
                        userID_bookName_calloutId_userAttempt = userId + "_" + bookName + "_" + calloutId + "_" + userAttempt;

                    } else {

                        int userAttempt = list.getJSONObject("userAttempt").getInt("attempt");
                        userID_bookName_calloutId_userAttempt = userId + "_" + bookName + "_" + calloutId + "_" + userAttempt;
                    }

                    // The stored JSON uses snake_case keys and carries no userAttempt; the attempt
                    // appears only in the row key.
                    interjectionJson.put("id", interjectionId);
                    interjectionJson.put("user_id", userId);
                    interjectionJson.put("session_id", sessionId);
                    interjectionJson.put("book_name", bookName);
                    interjectionJson.put("state", state);
                    interjectionJson.put("type", type);
                    interjectionJson.put("callout_id", calloutId);
                    interjectionStatus &= bookDatabase.insertInterjectionData(userID_bookName_calloutId_userAttempt, userId,
                            bookName, calloutId, state, interjectionJson.toString(), 1);

                }
            }
            if (pageRetain.length() > 0) {
                for (int i = 0; i < pageRetain.length(); i++) {
                    JSONObject list = pageRetain.getJSONObject(i);
                    String userId = list.getString("userId");
                    String bookName = list.getString("bookName");
                    String pageRetainId = list.getString("pageRetainId");
                    // Page-retain rows get the local time of this sync, not a time from the
                    // server, and are keyed userId_bookName with no attempt suffix.
                    String updateAt = DebugLog.getCurrentTimestamp();
                    String userId_bookName = userId + "_" + bookName;
                    pageRetainStatus &= bookDatabase.insertPageRetain(userId_bookName, bookName, pageRetainId, updateAt);

                }
            }
            if (userCopy.length() > 0) {
                for (int i = 0; i < userCopy.length(); i++) {
                    JSONObject list = userCopy.getJSONObject(i);
                    String username = list.getString("username");
                    String bookName = list.getString("bookName");
                    String username_bookName = list.getString("usernameBookName");
                    String updateAt = list.getString("updatedAt");
                    JSONArray copyDetails = list.getJSONArray("copyDetails");
                    // Copy rows keep the server's updatedAt and take their key as given from
                    // usernameBookName instead of building it here.
                    userCopyStatus &= bookDatabase.insertCopyData(username_bookName, bookName, copyDetails, updateAt, username);

                }
            }
            if (resetLevel.length() > 0) {
                for (int i = 0; i < resetLevel.length(); i++) {
                    JSONObject list = resetLevel.getJSONObject(i);
                    String id = list.getString("id");
                    String username = list.getString("username");
                    String bookId = list.getString("bookId");
                    int attempt = list.getInt("attempt");
                    String createdAt = list.getString("createdAt");
                    String updatedAt = list.getString("updatedAt");
                    resetLevelStatus &= bookDatabase.insertClearingBookState(id, username, bookId, attempt, createdAt, updatedAt);

                }
            }

            if (configChangeSets.length() > 0) {
                DebugLog.log("configChangeSets = ", configChangeSets.toString(), false);
                for (int i = 0; i < configChangeSets.length(); i++) {
                    JSONObject list = configChangeSets.getJSONObject(i);
                    DebugLog.log("insertSyncDataIntoDB = ", list.toString() + "index = " + i, false);
                    JSONObject value = list.getJSONObject("value");
                    String updatedAt = list.getString("updatedAt");
                    String configName = list.getString("configName");
                    // The value object is stored as JSON text under configName; getConfigChangeSet
                    // reads it back by the same name.
                    configChangeSetStatus &= bookDatabase.insertConfigChange(configName, updatedAt, value.toString());

                }
            }

            // Any one failed category makes the reply fail; the message text is the same either
            // way, so only status tells them apart.
            if (saveStatus && updateStatus && deleteStatus && interjectionStatus && pageRetainStatus && userCopyStatus && resetLevelStatus && configChangeSetStatus) {
                sendSyncOfflineCallback(callBackID, method, "success", "sync offline complete", userID);
                // The synced flag is set only after the success reply is queued; a failed sync
                // leaves it as it was.
                bookDatabase.updateIsSyncedFlag(true);
            } else {
                sendSyncOfflineCallback(callBackID, method, "fail", "sync offline complete", userID);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Combines the pieces from getInitialData into one object. It is sent through DebugLog.encode
     * instead of the quote escaping used in most replies, so the page receives the encoded text
     * inside the quoted string.
     */
    public void sendInitialDataCallback(int callbackID, JSONObject annotationData, JSONObject bookData, JSONObject getMetadataJSON, String method, JSONObject resetLevelJsonData, JSONObject pageretainDataJSON, JSONArray printResultArray) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("annotations", annotationData);
            jsonData.put("data", bookData);
            jsonData.put("getmetadata", getMetadataJSON);
            jsonData.put("message", "Data fetched from database..");
            jsonData.put("method", method);
            jsonData.put("pageretain", pageretainDataJSON);
            jsonData.put("resetlevel", resetLevelJsonData);
            jsonData.put("printdetails", printResultArray);
            jsonData.put("success", true);
            String encodedString = DebugLog.encode(jsonData.toString());
            String url = "javascript:NativeBridge.resultForCallback( '" + callbackID + "',['" + encodedString + " '])";
            webView.loadUrl(url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DebugLog.log(TAG, "getInitialDataCallBack : " + jsonData.toString(), false);
    }

    /**
     * Reports the overall result of syncDataOffline with the status word and the requesting
     * userId.
     */
    public void sendSyncOfflineCallback(int callbackID, String method, String status, String messege, String userId) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("method", method);
            jsonData.put("status", status);
            jsonData.put("messege", messege);
            jsonData.put("userId", userId);
            String url = "javascript:NativeBridge.resultForCallback( '" + callbackID + "',['" + jsonData.toString().replace("\\", "\\\\").replace("'", "\\'") + " '])";
            webView.loadUrl(url);
            DebugLog.log(TAG + " syncDataOfflineCallBack", jsonData.toString(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles requestMethod get and save for a user's copy details, keyed username_bookName, for
     * example u1_Maths. Any other requestMethod sends no reply.
     */
    public void saveUserCopyDetails(JSONObject jsonObject, int callBackID) {
        try {

            String requestMethod = jsonObject.getJSONObject("data").getString("requestMethod");
            String username = jsonObject.getJSONObject("data").getString("username");
            String bookName = jsonObject.getJSONObject("data").getString("bookName");
            String username_bookName = username + "_" + bookName;

            if (requestMethod.equalsIgnoreCase("get")) {
                JSONObject userCopyData = bookDatabase.getCopyData(username_bookName, bookName);
                // null means no copy row exists yet; the reply then has success false and echoes
                // bookName, requestMethod and username.
                if (userCopyData == null) {
                    //for first time.
                    JSONObject defaultObject = new JSONObject();
                    defaultObject.put("bookName", bookName);
                    defaultObject.put("requestMethod", requestMethod);
                    defaultObject.put("username", username);
                    sendUserCopyFirstTimeCallback(callBackID, requestMethod, false, defaultObject);
                } else {
                    sendUserCopyDetailsCallback(callBackID, requestMethod, true, userCopyData);
                }
            } else if (requestMethod.equalsIgnoreCase("save")) {

                JSONArray copyDetails = jsonObject.getJSONObject("data").getJSONArray("copyDetails");
                String updatedAt = DebugLog.getCurrentTimestamp();

                // The save time is the local current time; a failed insert sends no reply at all.
                boolean saveStatus = bookDatabase.insertCopyData(username_bookName, bookName, copyDetails, updatedAt, username);

                if (saveStatus) {

                    JSONObject userCopyDetailsObject = new JSONObject();
                    userCopyDetailsObject.put("bookName", bookName);
                    userCopyDetailsObject.put("copyDetails", copyDetails);
                    userCopyDetailsObject.put("username", username);
                    userCopyDetailsObject.put("updatedAt", updatedAt);
                    userCopyDetailsObject.put("username_bookName", username_bookName);
                    sendUserCopyDetailsCallback(callBackID, requestMethod, true, userCopyDetailsObject);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the current user's Library.json and hands it to sendMetadataCallback. If the file does
     * not exist libraryJson stays null, the resulting exception is caught inside
     * sendMetadataCallback, and the page gets no reply.
     */
    public void getMetadata(JSONObject jsonObject, int callBackID) {
        DebugLog.log(TAG, "getMetadata + + + + : " + jsonObject, false);
        try {
            JSONObject libraryJson = null;
            String bookId = jsonObject.getString("bookId");
            String method = jsonObject.getString("method");
            File file = new File(getFilesDir().getAbsolutePath() + "/" + ApiConfig.ROOT_FOLDER + "/" + currentUserId + "/" + "Library.json");
            if (file.exists()) {
                DebugLog.log(TAG, "getMetadata + + + + : file.exists ()", false);
                libraryJson = DebugLog.readJsonFile(file);
            }
            sendMetadataCallback(libraryJson, method, bookId, callBackID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the downloaded-book list from the database when the current user's Library.json
     * exists or the network is up, and an empty list otherwise. isNull is true for both a missing
     * and a JSON null username, which then becomes an empty string.
     */
    public void getOfflineDetails(JSONObject jsonObject, int callBackID) {
        try {
            String method = jsonObject.getString("method");
            String username = "";
            if (!jsonObject.isNull("username")) {
                username = jsonObject.getString("username");
            }

            File file = new File(getFilesDir().getAbsolutePath() + "/" + ApiConfig.ROOT_FOLDER + "/" + currentUserId, "Library.json");
            if (file.exists() || isNetworkAvailable) {
                DebugLog.log(TAG, "getOfflineDetails ==file.exists ( )", false);

                JSONArray jsonArray = bookDatabase.getDownloadedBooks();
                JSONObject jsonData = new JSONObject();
                jsonData.put("offlineDetails", jsonArray);
                jsonData.put("method", method);
                jsonData.put("username", username);
                // This branch sends text from DebugLog.encode, while the empty-list branch below
                // uses quote escaping, so the two cases reach the page in different string forms.
                String encodedString = DebugLog.encode(jsonData.toString());
                String url = "javascript:NativeBridge.resultForCallback( '" + callBackID + "',['" + encodedString + " '])";
                webView.loadUrl(url);

            } else {
                DebugLog.log(TAG, "getOfflineDetails ==!file.exists ( )", false);
                JSONArray offlineDetailsArray = new JSONArray();
                JSONObject jsonData = new JSONObject();
                jsonData.put("offlineDetails", offlineDetailsArray);
                jsonData.put("method", method);
                jsonData.put("username", username);
                String url = "javascript:NativeBridge.resultForCallback( '" + callBackID + "',['" + jsonData.toString().replace("\\", "\\\\").replace("'", "\\'") + " '])";
                webView.loadUrl(url);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Same as getOfflineDetails, but also echoes bookId and bookPath, each an empty string when
     * absent from the request.
     */
    public void getOfflineDetailsData(JSONObject jsonObject, int callBackID) {
        try {
            String method = jsonObject.getString("method");
            String username = "";
            if (!jsonObject.isNull("username")) {
                username = jsonObject.getString("username");
            }
            String bookId = "";
            if (jsonObject.has("bookId")) {
                bookId = jsonObject.getString("bookId");
            }
            String bookPath = "";
            if (jsonObject.has("bookPath")) {
                bookPath = jsonObject.getString("bookPath");
            }

            File file = new File(getFilesDir().getAbsolutePath() + "/" + ApiConfig.ROOT_FOLDER + "/" + currentUserId, "Library.json");
            if (file.exists() || isNetworkAvailable) {
                DebugLog.log(TAG, "getOfflineDetails ==file.exists ( )", false);

                JSONArray jsonArray = bookDatabase.getDownloadedBooks();
                JSONObject jsonData = new JSONObject();
                jsonData.put("offlineDetails", jsonArray);
                jsonData.put("method", method);
                jsonData.put("username", username);
                jsonData.put("bookId", bookId);
                jsonData.put("bookPath", bookPath);
                String encodedString = DebugLog.encode(jsonData.toString());
                String url = "javascript:NativeBridge.resultForCallback( '" + callBackID + "',['" + encodedString + " '])";
                webView.loadUrl(url);

            } else {
                DebugLog.log(TAG, "getOfflineDetails ==!file.exists ( )", false);
                JSONArray offlineDetailsArray = new JSONArray();
                JSONObject jsonData = new JSONObject();
                jsonData.put("offlineDetails", offlineDetailsArray);
                jsonData.put("method", method);
                jsonData.put("username", username);
                jsonData.put("bookId", bookId);
                jsonData.put("bookPath", bookPath);
                String url = "javascript:NativeBridge.resultForCallback( '" + callBackID + "',['" + jsonData.toString().replace("\\", "\\\\").replace("'", "\\'") + " '])";
                webView.loadUrl(url);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the reset state for username and bookId and always replies with success "true",
     * whatever the lookup returns.
     */
    public void getResetLevel(JSONObject jsonObject, int callbackID) {
        DebugLog.log("getResetLevel = ", jsonObject.toString(), false);
        try {
            String method = jsonObject.getString("method");
            String username = jsonObject.getString("username");
            String bookId = jsonObject.getString("bookId");

            JSONObject resetLevelJSONObject = bookDatabase.getClearingBookState(username, bookId);
            sendResetLevelCallback(callbackID, method, username, resetLevelJSONObject, "true");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads a stored user by username and, if found, makes that user's account id the current
     * user. success in the reply is true when the stored token is empty or the current date is
     * before its expiry, and false when the user is missing. Example: a token expiring tomorrow
     * gives true; one that expired yesterday gives false.
     */
    public void getUserDetails(JSONObject jsonObject, int callbackID) {
        try {
            String method = jsonObject.getString("method");
            String username = jsonObject.getString("username");
            DebugLog.log("date ====currentUserAccountId", jsonObject.toString(), false);

            Date localDate = DebugLog.getCurrentDate();
            DebugLog.log("date ====", String.valueOf(localDate), false);
            JSONObject data = bookDatabase.getUserDetails(username);
            DebugLog.log("data ====", username, false);
            String userId;
            String usernameFromDatabase;
            String accountId;
            String displayName;
            String role;
            String jwt;
            String accessKey;
            int level;
            String secretKey;
            String securityToken;
            JSONArray orgID;
            JSONObject jsonData = new JSONObject();
            // A null or missing USER_ID column means no stored user; the reply then carries empty
            // data, success false and the request's username.
            if (!data.isNull("USER_ID")) {

                userId = data.getString("USER_ID");
                usernameFromDatabase = data.getString("USERNAME");
                accountId = data.getString("OUPID");
                displayName = data.getString("DISPLAYNAME");
                role = data.getString("ROLE");
                jwt = data.getString("JWT");
                accessKey = data.getString("ACCESS_KEY");
                level = data.getInt("LEVEL");
                secretKey = data.getString("SECRET_KEY");
                securityToken = data.getString("SECURITY_TOKEN");
                orgID = data.getJSONArray("ORG_ID");
                JSONArray licensesArray = data.getJSONArray("LICENSES");

                // The OUPID column, not USER_ID, becomes currentUserId, and so names the folder
                // every later path-based call uses.
                currentUserId = accountId;

                DebugLog.log("date ====", String.valueOf(localDate), false);

                JSONObject jwtClaimsJson;
                Map<String, Claim> jwtClaimMap;

                jsonData.put("userId", userId);
                jsonData.put("username", usernameFromDatabase);
                jsonData.put("displayName", displayName);
                jsonData.put("oupId", accountId);
                jsonData.put("role", role);
                jsonData.put("level", level);
                jsonData.put("accessKey", accessKey);
                jsonData.put("secretKey", secretKey);
                jsonData.put("securityToken", securityToken);
                jsonData.put("orgId", orgID);
                jsonData.put("licenses", licensesArray);

                // With no stored token, jwt is sent as an empty string and the session counts as
                // valid.
                if (jwt.isEmpty()) {
                    jsonData.put("jwt", "");

                    sendUserDetailsCallback(callbackID, method, jsonData, true, usernameFromDatabase);

                } else {
                    // The page receives the token's claims as a flat object of strings built by
                    // toJsonObject, not the raw token text.
                    JWT jwtClaims = new JWT(jwt);
                    jwtClaimMap = jwtClaims.getClaims();
                    jwtClaimsJson = toJsonObject(jwtClaimMap);
                    Date jwtExpiryDate = jwtClaims.getExpiresAt();

                    jsonData.put("jwt", jwtClaimsJson);
                    sendUserDetailsCallback(callbackID, method, jsonData, localDate.before(jwtExpiryDate), usernameFromDatabase);

                }
            } else {
                sendUserDetailsCallback(callbackID, method, jsonData, false, username);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Lists bookId, bookPath and layout for every entry in the Library.json of the request's
     * userId, not currentUserId. A missing file gives an empty list and a missing layout an empty
     * string; a missing bookId or bookPath throws, the broad catch prints it and no reply is sent.
     */
    public void getUserEligibleBookIds(JSONObject jsonObject, int callBackId) {
        try {
            DebugLog.log(TAG, "getMetadata + + + + : " + jsonObject, false);
            DebugLog.log(TAG, "getMetadata + + + + : " + currentUserId, false);
            String username = jsonObject.getString("userId");
            DebugLog.log(TAG, "getMetadata + + + + : username " + username, false);
            String method = jsonObject.getString("method");
            JSONObject libraryJson = null;
            File file = new File(getFilesDir().getAbsolutePath() + "/" + ApiConfig.ROOT_FOLDER + "/" + username + "/" + "Library.json");
            if (file.exists()) {
                libraryJson = DebugLog.readJsonFile(file);
            }
            JSONArray array = libraryJson == null ? new JSONArray() : libraryJson.getJSONArray("data");
            JSONArray userEligibleBookIdsArray = new JSONArray();
            System.out.println("APP size --> " + array.length());
            for (int i = 0; i < array.length(); i++) {
                JSONObject bookJson = array.getJSONObject(i);
                String bookId = bookJson.getString("bookId");
                String bookPath = bookJson.getString("bookPath");
                String layOut = bookJson.optString("layout");
                JSONObject jsonData = new JSONObject();
                jsonData.put("bookId", bookId);
                jsonData.put("bookPath", bookPath);
                jsonData.put("layout", layOut);
                userEligibleBookIdsArray.put(jsonData);
            }

            JSONObject jsonData = new JSONObject();
            jsonData.put("method", method);
            jsonData.put("userId", username);
            jsonData.put("data", userEligibleBookIdsArray);
            String url = "javascript:NativeBridge.resultForCallback( '" + callBackId + "',['" + jsonData.toString().replace("\\", "\\\\").replace("'", "\\'") + " '])";
            webView.loadUrl(url);
            DebugLog.log(TAG, "callbacId++++++++++ " + callBackId, false);

        } catch (Exception e) {
            e.printStackTrace();

        }

    }


    /**
     * Completes a book once its map files are done: it moves updated files into place, tells the
     * page the download is complete and updates the database. Nothing happens unless currentFileNo
     * equals totalFile and the network flag is set, so earlier files and offline reports leave
     * mapProgress unchanged.
     */
    public void handleDownloadProgress(double progress, String bookId, String prepareEpub, String bookName, int totalFile, String layout, int totalFileCount, int currentFileNo, int callbackId, String bookpath, boolean isUpdate, boolean isFirst) {
        if (currentFileNo == totalFile && isNetworkAvailable) {


            String isMultiFile = null;

            // With several map files each one's progress counts half: two map files reporting 100
            // add 50 each, so mapProgress reaches 100 on the second. With one file, mapProgress is
            // set to the reported value whatever the type, but only a map report can complete the
            // book. A count of 0 leaves isMultiFile null.
            if (totalFileCount > 1) {
                if (prepareEpub.equalsIgnoreCase("map")) {
                    mapProgress += (progress / 2);
                    DebugLog.log(TAG + " Map Pogress = ", String.valueOf(mapProgress), false);
                }
                isMultiFile = "Y";
            } else if (totalFileCount == 1) {
                mapProgress = progress;
                DebugLog.log(TAG + " Map Pogress Single = ", String.valueOf(mapProgress), false);
                isMultiFile = "N";
            }

            DebugLog.log(TAG, "Flag ABC = ", false);
            // An exact comparison with 100: the reports must add up to exactly 100 for the book to
            // complete.
            if (prepareEpub.equalsIgnoreCase("map") && mapProgress == 100) {
                DebugLog.log(TAG, "isUpdate === " + isUpdate, false);
                if (isUpdate) {
                    DebugLog.log(TAG, "isUpdate === " + true, false);
                    // Move the updated files from the temp folder into the book, over the files they replace
                    String checkBookIsDownloadedPath = getFilesDir().getAbsolutePath() + "/" + ApiConfig.ROOT_FOLDER + "/" + currentUserId;
                    // Example: bookpath Maths_reflow/OEBPS/content.opf gives bookFolder
                    // Maths_reflow, so entries move from <root>/<user>/temp/Maths_reflow to
                    // <root>/<user>/Maths_reflow. The limit of 2 keeps everything after the first
                    // slash in one piece; a path without a slash is used whole.
                    String[] splitBookpath = bookpath.split("/", 2);
                    String bookFolder = splitBookpath[0];
                    checkBookIsDownloadedPath = checkBookIsDownloadedPath + "/" + "temp" + "/" + bookFolder;

                    DebugLog.log(TAG, "libraryName " + bookFolder, false);

                    DebugLog.log(TAG, "checkBookIsDownloadedPath " + checkBookIsDownloadedPath, false);

                    File bookdownloadFolder = new File(checkBookIsDownloadedPath);
                    File[] fileList = bookdownloadFolder.listFiles();
                    if (fileList != null) {
                        for (File value : fileList) {
                            String fileName = value.getName();
                            DebugLog.log(TAG, "fileList === " + fileName, false);
                            String bookFilePath = getFilesDir().getAbsolutePath() + "/" + ApiConfig.ROOT_FOLDER + "/" + currentUserId;
                            bookFilePath = bookFilePath + "/" + bookFolder + "/" + fileName;
                            File file = new File(bookFilePath);
                            // Each top-level entry replaces its namesake in the book folder: the
                            // old copy is deleted, the temp copy is copied over, then the temp
                            // copy is deleted. Entries that exist only in the book folder are
                            // kept.
                            if (file.exists()) {
                                DebugLog.deleteRecursive(file);
                            }
                            String sourcepath = getFilesDir().getAbsolutePath() + "/" + ApiConfig.ROOT_FOLDER + "/" + currentUserId + "/" + "temp" + "/" + bookFolder + "/" + fileName;
                            String destPath = getFilesDir().getAbsolutePath() + "/" + ApiConfig.ROOT_FOLDER + "/" + currentUserId + "/" + bookFolder + "/" + fileName;

                            DebugLog.copy(sourcepath, destPath);

                            File tempBooksDir = new File(getFilesDir().getAbsolutePath() + "/" + ApiConfig.ROOT_FOLDER + "/" + currentUserId + "/" + "temp" + "/" + bookFolder + "/" + fileName);

                            DebugLog.deleteRecursive(tempBooksDir);

                        }
                    }

                }
                // The page gets status "complete" with the final progress and file counts, sent to
                // the same callback id as the earlier progress reports.
                sendDownloadProgressToWeb(progress, bookId, prepareEpub, bookName, totalFile, currentFileNo, layout, isMultiFile, "complete", "", callbackId, isFirst);

                DebugLog.log(TAG + " UpdateDB ", joinBookIds(pendingBookPaths), false);
                // The book is marked complete and its download status row deleted, the same call
                // syncPendingBooks makes before restarting a book, so a later reconnect does not
                // restart it.
                bookDatabase.updateDownloadedBookFlag(bookId, currentUserId, "complete");
                DebugLog.log(TAG, "Flag Delete = " + bookDatabase.deleteDownloadStatus(bookId, currentUserId), false);
                // Reset so the next book's map progress starts from 0.
                mapProgress = 0;
                if (pendingBookPaths.size() > 0) {
                    pendingBookPaths.clear();
                }
            }
            DebugLog.log(TAG, "Called", false);
        }
    }

    /**
     * An empty bookID or the text "null" sends the whole data array. Otherwise the loop has no
     * break, so the last case-insensitive match wins, and no match sends an empty object. Example:
     * entries B1, b1 and B2 with bookID b1 send the second entry.
     */
    public void sendMetadataCallback(JSONObject metadataJSON, String method, String bookID, int callbackID) {
        try {
            JSONArray dataArray = metadataJSON.getJSONArray("data");
            String url;
            if (bookID.equals("") || bookID.equals("null")) {
                JSONObject jsonData = new JSONObject();
                jsonData.put("data", dataArray);
                jsonData.put("method", method);
                String encodedString = DebugLog.encode(jsonData.toString());
                DebugLog.log(TAG, "getMetadata + + + + : callBackData", false);
                url = "javascript:NativeBridge.resultForCallback( '" + callbackID + "',['" + encodedString + " '])";
                webView.loadUrl(url);
            } else {
                JSONObject jsonObject = new JSONObject();
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject dataObject = dataArray.getJSONObject(i);
                    String bookId = dataObject.getString("bookId");
                    if (bookId.equalsIgnoreCase(bookID)) {
                        jsonObject = dataObject;
                    }
                }

                JSONObject jsonData = new JSONObject();
                jsonData.put("data", jsonObject);
                jsonData.put("method", method);
                String encodedString = DebugLog.encode(jsonData.toString());
                String encodeUrl = "javascript:NativeBridge.resultForCallback( '" + callbackID + "',['" + encodedString + " '])";
                webView.loadUrl(encodeUrl);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins with commas and no spaces: [a/, b/] gives "a/,b/", and an empty list gives an empty
     * string.
     */
    public String joinBookIds(ArrayList<String> pendingBookPaths) {
        String str = "";
        boolean first = true;
        for (String value : pendingBookPaths) {
            if (first) {
                str += value;
                first = false;
            } else {
                str += "," + value;
            }

            // progressTracker receives the growing joined string after every element, so with two
            // paths it is updated first with "a/" and then with "a/,b/".
            progressTracker.update(str);

        }
        return str;
    }

    /**
     * Clears the WebView cache, including disk files, replies with the current user id, then
     * clears DebugLog's cache. currentUserId is not reset, so later calls keep using that user's
     * folder until another user is stored or loaded.
     */
    public void logOut(JSONObject jsonObject, int callBackID) {
        webView.clearCache(true);
        DebugLog.log(TAG, "LogOUT = " + jsonObject.toString(), false);
        try {
            String method = jsonObject.getString("method");
            JSONObject userJson = new JSONObject();
            userJson.put("userId", currentUserId);
            userJson.put("method", method);
            DebugLog.log(TAG, "LogOUT Response = " + userJson.toString(), false);
            String url = "javascript:NativeBridge.resultForCallback( '" + callBackID + "',['" + userJson.toString().replace("\\", "\\\\").replace("'", "\\'") + " '])";
            webView.loadUrl(url);
            DebugLog.clearCache(MainActivity.this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles get, save, update and delete of annotations and bookmarks from the request's
     * dictionary object. data must contain user and bookId; a missing or null anotationType counts
     * as 0. Any other requestMethod does nothing and sends no reply.
     */
    public void manageAnnotations(JSONObject jsonObject, int callBackID) {
        DebugLog.log(TAG + " annotationBookMarks =", jsonObject.toString(), false);
        try {
            JSONArray jsonArray;
            String annotationId;
            // A fresh random id is used for every save except type 1, which keeps the id sent by
            // the page.
            annotationId = UUID.randomUUID().toString();
            String requestMethod = jsonObject.getJSONObject("dictionary").getString("requestMethod");
            String userId = jsonObject.getJSONObject("dictionary").getJSONObject("data").getString("user");
            String dataJSON = jsonObject.getJSONObject("dictionary").getString("data");

            int annotationType = 0;
            if (jsonObject.getJSONObject("dictionary").getJSONObject("data").isNull("anotationType")) {
                annotationType = 0;
            } else {
                annotationType = jsonObject.getJSONObject("dictionary").getJSONObject("data").getInt("anotationType");
            }

            String bookId = jsonObject.getJSONObject("dictionary").getJSONObject("data").getString("bookId");
            // Example: user u1, bookId b7 and type 2 give u1_b7_2.
            String userId_bookId_activeStatus = userId + "_" + bookId + "_" + annotationType;

            if (annotationType == 1 && requestMethod.equalsIgnoreCase("save")) {
                annotationId = jsonObject.getJSONObject("dictionary").getJSONObject("data").getString("id");
                DebugLog.log("annotation_Type", "" + annotationId, false);
            }

            if (requestMethod.equalsIgnoreCase("get")) {
                // get reads active rows for currentUserId, not for the user in the request data.
                jsonArray = bookDatabase.getAnnotationBookmarksArray(bookId, currentUserId, "active");
                sendAnnotationCallback(callBackID, "true", jsonArray, requestMethod);
            } else if (requestMethod.equalsIgnoreCase("save")) {
                DebugLog.log("Save", "", false);

                String annotationTimeStamp = "";
                // created comes from the page's annotationTimestamp when given, otherwise from
                // now; updated is always now.
                if (jsonObject.getJSONObject("dictionary").getJSONObject("data").isNull("annotationTimestamp")) {
                    annotationTimeStamp = DebugLog.getCurrentTimestamp();
                } else {
                    annotationTimeStamp = jsonObject.getJSONObject("dictionary").getJSONObject("data").getString("annotationTimestamp");
                }
                DebugLog.log("Save", annotationTimeStamp, false);
                String savedTimeStamp = DebugLog.getCurrentTimestamp();
                JSONObject dataObj = new JSONObject(dataJSON);
                dataObj.put("id", annotationId);
                dataObj.put("created", annotationTimeStamp);
                dataObj.put("updated", savedTimeStamp);
                // The stored JSON is the request data with id, created and updated overwritten;
                // the reply holds that same object, and a failed insert sends no reply.
                boolean saveStatus = bookDatabase.insertAnnotationBookmark(annotationId, userId, userId_bookId_activeStatus, dataObj.toString(), annotationType, 1, -1, -1, "active", bookId, annotationTimeStamp, savedTimeStamp);
                DebugLog.log("Save", annotationId + ", " + userId + ", " + userId_bookId_activeStatus + ", " + dataJSON + ", " + annotationType + ", " + 1 + ", " + -1 + ", " + -1 + ", " + "active" + ", " + bookId + ", " + annotationTimeStamp + ", " + savedTimeStamp, false);

                if (saveStatus) {
                    JSONArray dataArray = new JSONArray();
                    dataArray.put(dataObj);
                    sendAnnotationCallback(callBackID, "true", dataArray, requestMethod);
                }
                DebugLog.log(TAG + " Flag=", "" + saveStatus, false);
            } else if (requestMethod.equalsIgnoreCase("update")) {
                String dataID = jsonObject.getJSONObject("dictionary").getJSONObject("data").getString("id");
                String upDatedTimeStamp = DebugLog.getCurrentTimestamp();
                JSONObject dataObjJson = new JSONObject(dataJSON);
                dataObjJson.remove("updated");
                dataObjJson.remove("activeStatus");
                // Update forces activeStatus to active and updated to now; every other field is
                // stored as the page sent it, and a failed update sends no reply.
                dataObjJson.put("activeStatus", "active");
                dataObjJson.put("updated", upDatedTimeStamp);

                boolean updateStatus = bookDatabase.updateAnnotationBookmark(dataID, dataObjJson.toString(), 1, 1, -1, "active", upDatedTimeStamp);
                if (updateStatus) {
                    JSONObject dataObject = new JSONObject(dataObjJson.toString());
                    JSONArray dataArray = new JSONArray();
                    dataArray.put(dataObject);
                    sendAnnotationCallback(callBackID, "true", dataArray, requestMethod);
                }

            } else if (requestMethod.equalsIgnoreCase("delete")) {
                // Delete is a soft delete: the row stays but is updated to inactive with the flags
                // 1, 1, 1, so get, which asks for active rows, stops returning it.
                String delTimeStamp = DebugLog.getCurrentTimestamp();
                String dataID = jsonObject.getJSONObject("dictionary").getJSONObject("data").getString("id");
                JSONObject dataObjJson = new JSONObject(dataJSON);
                dataObjJson.remove("activeStatus");
                dataObjJson.remove("updated");
                dataObjJson.put("activeStatus", "inactive");
                dataObjJson.put("updated", delTimeStamp);
                boolean updateStatus = bookDatabase.updateAnnotationBookmark(dataID, dataObjJson.toString(), 1, 1, 1, "inactive", delTimeStamp);
                if (updateStatus) {
                    JSONObject dataObject = new JSONObject(dataObjJson.toString());
                    JSONArray dataArray = new JSONArray();
                    dataArray.put(dataObject);
                    sendAnnotationCallback(callBackID, "true", dataArray, requestMethod);
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * get returns all interjections for userId and bookName; update writes the state of one
     * callout. The two checks are separate if statements, but requestMethod can match only one of
     * them.
     */
    public void manageInterjection(JSONObject jsonObject, int callBackID) {
        try {
            JSONArray jsonArray;
            String requestMethod = jsonObject.getJSONObject("dictionary").getString("requestMethod");
            String bookName = jsonObject.getJSONObject("dictionary").getJSONObject("data").getString("bookName");
            String userId = jsonObject.getJSONObject("dictionary").getJSONObject("data").getString("userId");

            if (requestMethod.equalsIgnoreCase("get")) {
                jsonArray = bookDatabase.getInterjectionArray(userId, bookName);
                sendInterjectionCallback(callBackID, "true", jsonArray, requestMethod);
            }

            if (requestMethod.equalsIgnoreCase("update")) {

                String calloutId = jsonObject.getJSONObject("dictionary").getJSONObject("data").getString("calloutId");
                String interjectionType = jsonObject.getJSONObject("dictionary").getJSONObject("data").getString("type");
                int userAttempt = jsonObject.getJSONObject("dictionary").getJSONObject("data").getInt("userAttempt");
                String action = jsonObject.getJSONObject("dictionary").getJSONObject("data").getString("state");
                // Example: u1, Maths, c3 and attempt 2 give u1_Maths_c3_2; visited and complete
                // for the same callout and attempt use the same key.
                String userID_bookName_calloutId_userAttempt = userId + "_" + bookName + "_" + calloutId + "_" + userAttempt;

                // visited creates a new id and keeps it in interjectionId. complete must follow a
                // visited in the same activity to reuse that id; otherwise it writes whatever the
                // field holds, which is null or an empty string.
                if (action.equalsIgnoreCase("visited")) {
                    interjectionId = UUID.randomUUID().toString();
                    JSONObject interjectionJson = new JSONObject();
                    interjectionJson.put("id", interjectionId);
                    interjectionJson.put("session_id", "");
                    interjectionJson.put("callout_id", calloutId);
                    interjectionJson.put("user_id", userId);
                    interjectionJson.put("type", interjectionType);
                    interjectionJson.put("book_name", bookName);
                    interjectionJson.put("state", action);
                    interjectionJson.put("userAttempt", userAttempt);


                    boolean updatedStatus = bookDatabase.insertInterjectionData(userID_bookName_calloutId_userAttempt, userId, bookName, calloutId, action, interjectionJson.toString(), 1);
                    if (updatedStatus) {
                        JSONArray interjectionDataArray = new JSONArray();
                        interjectionDataArray.put(interjectionJson);
                        sendInterjectionCallback(callBackID, "true", interjectionDataArray, requestMethod);
                    }
                } else if (action.equalsIgnoreCase("complete")) {
                    // Built like the visited record, but with the id saved by the earlier visited
                    // update.
                    JSONObject interjectionJson = new JSONObject();
                    interjectionJson.put("id", interjectionId);
                    interjectionJson.put("session_id", "");
                    interjectionJson.put("callout_id", calloutId);
                    interjectionJson.put("user_id", userId);
                    interjectionJson.put("type", interjectionType);
                    interjectionJson.put("book_name", bookName);
                    interjectionJson.put("state", action);
                    interjectionJson.put("userAttempt", userAttempt);


                    boolean updatedStatus = bookDatabase.insertInterjectionData(userID_bookName_calloutId_userAttempt, userId, bookName, calloutId, action, interjectionJson.toString(), 1);
                    if (updatedStatus) {
                        JSONArray interjectionDataArray = new JSONArray();
                        interjectionDataArray.put(interjectionJson);
                        sendInterjectionCallback(callBackID, "true", interjectionDataArray, requestMethod);
                        // Cleared only after a successful write, so a failed complete can be
                        // retried with the same id.
                        interjectionId = "";
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the book failed and resets the user's pending downloads to fail, then notifies the
     * page with status "in progress", progress 0 and zero counts. The type argument fills the
     * method field of the message. Rows marked fail are what syncPendingBooks restarts when the
     * network comes back.
     */
    public void handleDownloadFailure(double progress, String bookId, String type, String bookName, int totalFile, String layout, int totalFileCount, int currentFileNo, int callbackId, boolean isUpdate, boolean isFirst) {
        DebugLog.log(TAG, "Download File = " + bookName, false);
        // More than one file gives Y, exactly one gives N, and zero gives null.
        String isMultiFile = totalFileCount > 1 ? "Y" : totalFileCount == 1 ? "N" : null;
        bookDatabase.updateDownloadedBookFlag(bookId, currentUserId, "fail");
        bookDatabase.resetPendingDownloads(currentUserId, "fail");
        sendDownloadStatusToWeb(0, bookId, type, bookName, 0, 0, layout, isMultiFile, "in progress", "Try again letter!", callbackId);
    }

    /**
     * get reads the record keyed userId_bookName; save stores pageRetainId with the current time
     * and echoes it back. A failed save, or any other requestMethod, sends no reply.
     */
    public void pageRetain(JSONObject jsonObject, int callbackID) {
        try {
            String method = jsonObject.getString("method");
            String requestMethod = jsonObject.getJSONObject("data").getString("requestMethod");
            String userId = jsonObject.getJSONObject("data").getString("userId");
            String bookName = jsonObject.getJSONObject("data").getString("bookName");
            if (requestMethod.equalsIgnoreCase("get")) {
                // The key has no reset-attempt suffix, unlike the lookup in getInitialData.
                JSONObject resultObj = bookDatabase.getPageRetainData(userId + "_" + bookName, bookName);
                sendPageRetainCallback(callbackID, method, resultObj);
            } else if (requestMethod.equalsIgnoreCase("save")) {
                String pageRetainId = jsonObject.getJSONObject("data").getString("pageRetainId");
                String date = DebugLog.getCurrentTimestamp();
                String userId_bookName = userId + "_" + bookName;
                boolean status = bookDatabase.insertPageRetain(userId_bookName, bookName, pageRetainId, date);
                if (status) {

                    JSONObject resultObject = new JSONObject();
                    resultObject.put("userId", userId);
                    resultObject.put("bookName", bookName);
                    resultObject.put("pageRetainId", pageRetainId);
                    resultObject.put("updateAt", date);
                    sendPageRetainCallback(callbackID, method, resultObject);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * get returns the stored parental reports; delete replies with an empty array without touching
     * reportDatabase; any other requestType returns without a reply.
     */
    public void parentalReports(JSONObject jsonObject, int callbackID) {
        try {
            JSONArray jsonArray;
            String method = jsonObject.getString("method");
            String requestType = jsonObject.getString("requestType");

            if (requestType.equalsIgnoreCase("get")) {
                jsonArray = reportDatabase.getParentalReports();
            } else if (requestType.equalsIgnoreCase("delete")) {
                jsonArray = new JSONArray();
            } else {
                return;
            }
            sendParentalReportCallback(callbackID, method, "true", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Restarts downloads recorded by insertDownloadRestartData whose status is fail or update,
     * reusing the stored request JSON and callback id so progress reaches the page's original
     * callback. Other statuses are skipped, and nothing runs before a user is set.
     */
    @SuppressLint("NewApi")
    public void syncPendingBooks() {
        // Resumes the WebView first, so a WebView left paused is active again before downloads
        // report progress to it.
        webView.onResume();
        String userId = currentUserId;
        if (userId != null) {
            ArrayList<String> list = bookDatabase.getPendingDownloadData(userId);
            DebugLog.log(TAG, " ListOf Books : " + list.size(), false);
            for (String request : list) {
                try {
                    JSONObject requestJson = new JSONObject(request);
                    String bookId = requestJson.getString("bookId");
                    String status = bookDatabase.getDownloadStatus(bookId, currentUserId);
                    int callbackId;
                    // Failed and updated downloads are restarted with their original callback id
                    if (status.equalsIgnoreCase("fail")) {
                        // The stored callback id is text and is parsed back to an int; the status
                        // row is removed before the restart, and downloadEpub then writes a fresh
                        // pending row for the same book.
                        callbackId = Integer.parseInt(bookDatabase.getPendingCallbackId(bookId, currentUserId));
                        bookDatabase.deleteDownloadStatus(bookId, currentUserId);
                    } else if (status.equalsIgnoreCase("update")) {
                        callbackId = Integer.parseInt(bookDatabase.getPendingCallbackId(bookId, currentUserId));
                        bookDatabase.deleteDownloadStatus(bookId, currentUserId);
                    } else {
                        continue;
                    }
                    // For an update restart the stored request still carries isUpdate, so files go
                    // to the temp folder again.
                    downloadEpub(requestJson, callbackId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * success arrives as a string, so the page receives the text "true", not a boolean.
     */
    public void sendAnnotationCallback(int callbackID, String success, JSONArray dataArray, String method) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("success", success);
            jsonData.put("data", dataArray);
            jsonData.put("method", method);
            String url = "javascript:NativeBridge.resultForCallback( '" + callbackID + "',['" + jsonData.toString().replace("\\", "\\\\").replace("'", "\\'") + " '])";
            webView.loadUrl(url);
            DebugLog.log(TAG + " AnnotationCallBack", jsonData.toString(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Same reply shape and escaping as sendAnnotationCallback, for interjection records.
     */
    public void sendInterjectionCallback(int callbackID, String success, JSONArray dataArray, String method) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("success", success);
            jsonData.put("data", dataArray);
            jsonData.put("method", method);
            String url = "javascript:NativeBridge.resultForCallback( '" + callbackID + "',['" + jsonData.toString().replace("\\", "\\\\").replace("'", "\\'") + " '])";
            webView.loadUrl(url);
            DebugLog.log(TAG + " InterjectionCallBack", jsonData.toString(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * success is always the text "true"; callers send nothing when a save fails.
     */
    public void sendPageRetainCallback(int callbackID, String method, JSONObject data) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("method", method);
            jsonData.put("success", "true");
            jsonData.put("data", data);
            String url = "javascript:NativeBridge.resultForCallback( '" + callbackID + "',['" + jsonData.toString().replace("\\", "\\\\").replace("'", "\\'") + " '])";
            webView.loadUrl(url);
            DebugLog.log(TAG + " PageRetainCallBack", jsonData.toString(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same escaped reply format; the full URL is also written to the log.
     */
    public void sendParentalReportCallback(int callbackID, String method, String success, JSONArray data) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("method", method);
            jsonData.put("success", success);
            jsonData.put("data", data);
            String url = "javascript:NativeBridge.resultForCallback( '" + callbackID + "',['" + jsonData.toString().replace("\\", "\\\\").replace("'", "\\'") + " '])";
            DebugLog.log("Tag", url, false);
            webView.loadUrl(url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * data is passed as returned by getClearingBookState; success is the text chosen by the
     * caller.
     */
    public void sendResetLevelCallback(int callbackID, String method, String username, JSONObject data, String success) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("method", method);
            jsonData.put("username", username);
            jsonData.put("data", data);
            jsonData.put("success", success);
            String url = "javascript:NativeBridge.resultForCallback( '" + callbackID + "',['" + jsonData.toString().replace("\\", "\\\\").replace("'", "\\'") + " '])";
            webView.loadUrl(url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same request types as parentalReports. username is required and echoed back as userName, so
     * a request without it throws and gets no reply.
     */
    public void bulkReports(JSONObject jsonObject, int callbackID) {
        try {

            JSONArray jsonArray;
            String method = jsonObject.getString("method");
            String requestType = jsonObject.getString("requestType");
            String userName = jsonObject.getString("username");

            if (requestType.equalsIgnoreCase("get")) {
                jsonArray = reportDatabase.getBulkReports();
            } else if (requestType.equalsIgnoreCase("delete")) {
                jsonArray = new JSONArray();
            } else {
                return;
            }
            sendBulkReportsCallback(callbackID, userName, method, "true", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The log line shows the unescaped JSON, while the URL actually loaded uses the escaped form.
     */
    public void sendBulkReportsCallback(int callbackID, String userName, String method, String success, JSONArray data) {
        JSONObject jsonData = new JSONObject();
        try {

            jsonData.put("method", method);
            jsonData.put("userName", userName);
            jsonData.put("success", success);
            jsonData.put("data", data);
            DebugLog.log("Tag", "javascript:NativeBridge.resultForCallback( '" + callbackID + "',['" + jsonData + " '])", false);
            webView.loadUrl("javascript:NativeBridge.resultForCallback( '" + callbackID + "',['" + jsonData.toString().replace("\\", "\\\\").replace("'", "\\'") + " '])");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the nested data.data object as JSON text under actionCode and replies success or fail
     * according to the database result.
     */
    public void saveParentalReportData(JSONObject jsonObject, int callbackID) {
        try {
            String method = jsonObject.getString("method");
            String actionCode = jsonObject.getJSONObject("data").getString("actionCode");
            JSONObject dataJson = jsonObject.getJSONObject("data").getJSONObject("data");
            boolean flag = reportDatabase.saveParentalReport(actionCode, dataJson.toString());
            DebugLog.log(TAG, "+flag =" + flag, false);
            DebugLog.log(TAG, "+flag =" + actionCode, false);
            DebugLog.log(TAG, "+flag =" + dataJson, false);

            sendReportCallback(callbackID, method, flag ? "success" : "fail");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies one reading-session report from data into reportDatabase. Every field is required
     * except NextState, which becomes an empty string when absent; createdAt is the local time of
     * saving.
     */
    public void saveReportData(JSONObject jsonObject, int callbackID) {
        try {
            String method = jsonObject.getString("method");
            String sessionId = jsonObject.getJSONObject("data").getString("SessionId");
            String username = jsonObject.getJSONObject("data").getString("Username");
            String bookPath = jsonObject.getJSONObject("data").getString("Bookpath");
            String bookName = jsonObject.getJSONObject("data").getString("Bookname");
            String bookLayout = jsonObject.getJSONObject("data").getString("BookLayout");
            String startTime = jsonObject.getJSONObject("data").getString("StartTime");
            String endTime = jsonObject.getJSONObject("data").getString("EndTime");
            String sessionEndReason = jsonObject.getJSONObject("data").getString("SessionEndReason");
            int currentUserAttempt = jsonObject.getJSONObject("data").getInt("CurrentUserAttempt");
            String deviceName = jsonObject.getJSONObject("data").getString("DeviceName");
            String deviceOS = jsonObject.getJSONObject("data").getString("DeviceOS");
            String deviceOSVersion = jsonObject.getJSONObject("data").getString("DeviceOSVersion");
            String browserName = jsonObject.getJSONObject("data").getString("BrowserName");
            String browserVersion = jsonObject.getJSONObject("data").getString("BrowserVersion");
            String accessKey = jsonObject.getJSONObject("data").getString("AccessKey");
            String entryName = jsonObject.getJSONObject("data").getString("EntryName");
            String entryState = jsonObject.getJSONObject("data").getString("EntryState");
            String primaryAction = jsonObject.getJSONObject("data").getString("PrimaryAction");
            String secondaryAction = jsonObject.getJSONObject("data").getString("SecondaryAction");
            String currentState = jsonObject.getJSONObject("data").getString("CurrentState");
            // optString returns an empty string for a missing NextState instead of throwing.
            String nextState = jsonObject.getJSONObject("data").optString("NextState");
            String entrySource = jsonObject.getJSONObject("data").getString("EntrySource");
            String actionTimeStamp = jsonObject.getJSONObject("data").getString("ActionTimeStamp");
            String createdAt = DebugLog.getCurrentTimestamp();

            boolean flag = reportDatabase.saveReport(sessionId, username, bookPath, bookName, bookLayout,
                    startTime, endTime, sessionEndReason, currentUserAttempt, deviceName, deviceOS, deviceOSVersion,
                    browserName, browserVersion, accessKey, entryName, entryState, primaryAction, secondaryAction,
                    currentState, nextState, entrySource, actionTimeStamp, createdAt);
            sendReportCallback(callbackID, method, flag ? "success" : "fail");
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Parses data.version, data.status and data.forceUpdate from the version check. A parse error
     * before status is read leaves it null and nothing is shown. If only forceUpdate is missing,
     * status is already set and the non-forced dialog appears. Both dialogs compare against the
     * built-in 2.0.5, which getAppVersion also returns.
     */
    @Override
    public void onSuccess(String response) {
        DebugLog.log(TAG, response, false);
        boolean forceUpdate = false;
        String status = null;
        String version = null;
        try {
            JSONObject responseJson = new JSONObject(response);
            version = responseJson.getJSONObject("data").getString("version");
            status = responseJson.getJSONObject("data").getString("status");
            forceUpdate = responseJson.getJSONObject("data").getBoolean("forceUpdate");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Skipped when the activity is finishing, so no dialog is shown on a closing activity.
        if (!isFinishing() && status != null && status.equalsIgnoreCase("active")) {
            if (forceUpdate) {
                showUpgradeRequiredDialog("2.0.5", version);
            } else {
                showUpdateAvailableDialog("2.0.5", version);
            }
        }
    }

    /**
     * A failed version check is ignored and the app carries on.
     */
    @Override
    public void onFailure(String error) {
    }

    /**
     * Replies with just method and the status word success or fail for both report-saving
     * handlers.
     */
    public void sendReportCallback(int callbackID, String method, String status) {
        JSONObject jsonData = new JSONObject();
        try {

            jsonData.put("method", method);
            jsonData.put("status", status);

            String url = "javascript:NativeBridge.resultForCallback( '" + callbackID + "',['" + jsonData.toString().replace("\\", "\\\\").replace("'", "\\'") + " '])";
            webView.loadUrl(url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the signed-in user into the database, updating the row when hasUser finds the username
     * and inserting otherwise, and makes the account id the current user. licenses are stored as
     * JSON text. The reply echoes the user with jwt replaced by its claims, plus the stored row,
     * and is sent only when the database write succeeded.
     */
    public void storeUserDetails(JSONObject jsonObject, int callbackID) {
        DebugLog.log("storeUserDetails===", "" + jsonObject.optString("method"), false);
        try {
            JSONObject session;
            String method = jsonObject.getString("method");
            String username = jsonObject.getJSONObject("user").getString("username");
            // A null or missing oupId falls back to the username as the account id.
            String accountId = !jsonObject.getJSONObject("user").isNull("oupId") ? jsonObject.getJSONObject("user").getString("oupId") : username;
            String role = jsonObject.getJSONObject("user").getString("role");
            String jwt = jsonObject.getJSONObject("user").getString("jwt");
            String accessKey = jsonObject.getJSONObject("user").getString("accessKey");
            String secretKey = jsonObject.getJSONObject("user").getString("secretKey");
            String securityToken = jsonObject.getJSONObject("user").getString("securityToken");
            String orgId = jsonObject.getJSONObject("user").getString("orgId");
            JSONArray licencesArray = jsonObject.getJSONObject("user").getJSONArray("licenses");
            int level = jsonObject.getJSONObject("user").getInt("level");
            String displayName = jsonObject.getJSONObject("user").getString("displayName");

            boolean dataBaseStatus = false;

            // Existence is checked by username, so logging in again as the same user updates its
            // row instead of adding a second one.
            boolean userInsertedFlag = bookDatabase.hasUser(username);

            DebugLog.log("Flag ===============", "" + userInsertedFlag, false);
            if (userInsertedFlag) {
                dataBaseStatus = bookDatabase.updateUser(username, displayName, accountId, role, jwt, accessKey, secretKey, securityToken,
                        orgId, String.valueOf(licencesArray), level);
            } else {
                dataBaseStatus = bookDatabase.insertAcesLoginData(username, displayName, accountId, role, jwt, accessKey, secretKey, securityToken,
                        orgId, String.valueOf(licencesArray), level);
            }

            // Set even when the database write fails, so later path-based calls use this account's
            // folder either way.
            currentUserId = accountId;
            DebugLog.log("currentUserAccountId", "" + currentUserId, false);
            DebugLog.log("currentUsername", "" + username, false);

            Map<String, Claim> jwtclaimDataMap = new HashMap<>();
            JSONObject userJson = jsonObject.getJSONObject("user");

            // The echoed user gets jwt as an empty string or as the claims object; the raw token
            // is not sent back.
            if (jwt.isEmpty()) {
                userJson.remove("jwt");
                userJson.put("jwt", "");
            } else {
                JWT claimData = new JWT(jwt);
                jwtclaimDataMap = claimData.getClaims();
                JSONObject jwtJsonObj = toJsonObject(jwtclaimDataMap);
                userJson.remove("jwt");
                userJson.put("jwt", jwtJsonObj);
            }

            if (dataBaseStatus) {

                JSONObject data = bookDatabase.getUserDetails(username);

                // Without a token the row gains a lowercase jwt key and keeps its JWT column as
                // stored; with a token, the JWT column value is replaced by the claims object.
                if (jwt.isEmpty()) {
                    data.put("jwt", "");
                } else {
                    session = toJsonObject(jwtclaimDataMap);
                    data.remove("JWT");
                    data.put("JWT", session);
                }
                sendLogInCallback(callbackID, method, userJson, data, "true");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads buddyData from the current user's Library.json; the userId from the request is only
     * echoed in the reply. A JSONException from a missing key sends no reply.
     */
    public void getBuddyData(JSONObject jsonObject, int callbackID) {
        try {
            String userId = jsonObject.getString("userId");
            String method = jsonObject.getString("method");
            File file = new File(getFilesDir().getAbsolutePath() + "/" + ApiConfig.ROOT_FOLDER + "/" + currentUserId + "/" + "Library.json");

            JSONObject libraryJson = DebugLog.readJsonFile(file);
            sendBuddyDataCallback(libraryJson, method, userId, callbackID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Collects local rows to push to the server for the book ids the page lists, one array per
     * category, and returns them in one reply. All four id arrays are required even when empty; a
     * missing one throws and no reply is sent.
     */
    public void syncData(JSONObject jsonObject, int callBackID) {
        DebugLog.log("syncData = ", jsonObject.toString(), false);
        try {
            String method = jsonObject.getString("method");
            String userID = jsonObject.getString("userId");
            JSONArray bookIds = jsonObject.getJSONArray("bookIds");
            JSONArray bookIdsForPageRetain = jsonObject.getJSONArray("bookIdsForPageRetain");
            JSONArray uniqueBookIdsForInterjection = jsonObject.getJSONArray("uniqueBookIdsForInterjection");
            JSONArray bookIdsForCopy = jsonObject.getJSONArray("bookIdsForCopy");
            JSONArray bookMarksAndAnnotationSyncDataArray = new JSONArray();
            JSONArray pageRetainSyncDataArray = new JSONArray();
            JSONArray interjectionSyncDataArray = new JSONArray();
            JSONArray copyLimitSyncDataArray = new JSONArray();

            for (int i = 0; i < bookIds.length(); i++) {
                String bookId = bookIds.getString(i);
                ArrayList<JSONObject> list = bookDatabase.getAnnotationBookmarksForSync(bookId, userID);
                for (JSONObject item : list) {
                    bookMarksAndAnnotationSyncDataArray.put(item);
                }
                list.clear();
            }
            DebugLog.log("bookMarksAndAnnotationSyncDataArray = ", bookMarksAndAnnotationSyncDataArray.toString(), false);

            for (int i = 0; i < bookIdsForPageRetain.length(); i++) {
                String bookId = bookIdsForPageRetain.getString(i);
                // Page-retain rows are looked up with the key userID_bookId, for example u1_b7.
                ArrayList<JSONObject> list = bookDatabase.getPageRetainList(userID + "_" + bookId, bookId, userID);
                for (JSONObject item : list) {
                    pageRetainSyncDataArray.put(item);
                }
                list.clear();
            }
            DebugLog.log("pageRetainSyncDataArray = ", pageRetainSyncDataArray.toString(), false);

            for (int i = 0; i < uniqueBookIdsForInterjection.length(); i++) {
                String bookId = uniqueBookIdsForInterjection.getString(i);
                ArrayList<JSONObject> list = bookDatabase.getInterjectionList(userID, bookId);
                for (JSONObject item : list) {
                    interjectionSyncDataArray.put(item);
                }
                list.clear();
            }
            DebugLog.log("interjectionSyncDataArrayList = ", interjectionSyncDataArray.toString(), false);

            for (int i = 0; i < bookIdsForCopy.length(); i++) {
                String bookId = bookIdsForCopy.getString(i);
                ArrayList<JSONObject> list = bookDatabase.getCopyListForSync(userID, bookId);
                for (JSONObject item : list) {
                    copyLimitSyncDataArray.put(item);
                }
                list.clear();
            }
            DebugLog.log("copyLimitSyncDataArrayList = ", copyLimitSyncDataArray.toString(), false);

            // The order of arguments here differs from the keys' order in the reply;
            // sendSyncDataCallback maps each to its named key.
            sendSyncDataCallback(callBackID, method, userID, bookMarksAndAnnotationSyncDataArray, interjectionSyncDataArray, pageRetainSyncDataArray, copyLimitSyncDataArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A Library.json without a buddyData object throws here and the page gets no reply.
     */
    public void sendBuddyDataCallback(JSONObject jsonObject, String method, String userId, int callbackID) {
        try {
            JSONObject buddyJsonObject = jsonObject.getJSONObject("buddyData");
            JSONObject jsonData = new JSONObject();
            jsonData.put("data", buddyJsonObject);
            jsonData.put("method", method);
            jsonData.put("userId", userId);

            String encodedString = DebugLog.encode(jsonData.toString());
            DebugLog.log(TAG + " jsonObjectForSendBuddyDataCallBack =", jsonData.toString(), false);
            String url = "javascript:NativeBridge.resultForCallback( '" + callbackID + "',['" + encodedString + " '])";
            webView.loadUrl(url);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Clears cookies and the WebView cache, then shows ExternalUrlFragment as a dialog with the
     * main WebView, the url and the callback id. Any error, including a missing url, is only
     * printed.
     */
    public void openExternalUrl(JSONObject jsonObject, int callbackID) {
        try {
            DebugLog.clearCookies();
            webView.clearCache(true);
            String url = jsonObject.getString("url");

            FragmentManager fragmentManager = getSupportFragmentManager();
            ExternalUrlFragment.newInstance(webView, url, callbackID).show(fragmentManager, "open_external_fragment");
        } catch (Exception e) {
            System.out.println("openExternalURLCallback error -- " + e.getLocalizedMessage());
        }
    }

    /**
     * Online, the request's data object goes with the WebView and callback id to CommonApiHandler,
     * which produces the reply. The check uses DebugLog.isNetworkAvailable, not the
     * isNetworkAvailable field.
     */
    public void commonApiCallback(JSONObject jsonObject, int callbackID) {
        try {
            if (DebugLog.isNetworkAvailable(MainActivity.this)) {
                JSONObject dataJson = jsonObject.getJSONObject("data");
                commonApiHandler.call(this, apiService, dataJson, webView, callbackID);
            } else {
                JSONObject jsonData = new JSONObject();
                jsonData.put("result", "offline");
                // Gson serializes the JSON text as a JSON string literal, quotes escaped, so the
                // array passed to the page holds a string, not an object.
                String encodedString = new Gson().toJson(jsonData.toString());
                String url = "javascript:NativeBridge.resultForCallback( '" + callbackID + "',[" + encodedString + " ])";
                webView.loadUrl(url);
            }
        } catch (JSONException e) {
            System.out.println("commonAPICallBack error -- " + e.getLocalizedMessage());
        }

    }

    /**
     * Embeds the JSON as an object literal without quoting or escaping, unlike most replies here.
     */
    public void sendLogInCallback(int callBackID, String method, JSONObject user, JSONObject data, String status) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("method", method);
            jsonData.put("data", data);
            jsonData.put("user", user);
            jsonData.put("success", status);
            DebugLog.log("sendLogInCallBack = ", method, false);
            String url = "javascript:NativeBridge.resultForCallback( '" + callBackID + "',[" + jsonData.toString() + " ])";
            webView.loadUrl(url);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reply for get and save of copy details; success is a real boolean here.
     */
    public void sendUserCopyDetailsCallback(int callBackID, String method, boolean status, JSONObject userCopyData) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("method", method);
            jsonData.put("success", status);
            jsonData.put("data", userCopyData);
            String url = "javascript:NativeBridge.resultForCallback( '" + callBackID + "',['" + jsonData.toString().replace("\\", "\\\\").replace("'", "\\'") + " '])";
            webView.loadUrl(url);
            DebugLog.log(TAG + " sendUserCopyDetailsCallBack", jsonData.toString(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same reply format as sendUserCopyDetailsCallback, used when no copy row exists yet, with
     * status false.
     */
    public void sendUserCopyFirstTimeCallback(int callBackID, String method, boolean status, JSONObject userCopyData) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("method", method);
            jsonData.put("success", status);
            jsonData.put("data", userCopyData);
            String url = "javascript:NativeBridge.resultForCallback( '" + callBackID + "',['" + jsonData.toString().replace("\\", "\\\\").replace("'", "\\'") + " '])";
            webView.loadUrl(url);
            DebugLog.log(TAG + " sendUserCopyDetailsForFirstTimeCallBack", jsonData.toString(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the listed book files and reports the book deleted. The reply always carries
     * isDeleted 1, even when no path was deleted.
     */
    public void deleteEpub(JSONObject jsonObject, int callbackID) {
        try {
            String method = jsonObject.getString("method");
            String epubs = jsonObject.getString("epubDetails");
            String username = jsonObject.getString("username");
            String bookId = jsonObject.getString("bookId");

            // The list is a bracketed, comma-separated string: "[/a/x,/a/y]" becomes /a/x and
            // /a/y, so a path that itself contains a comma or bracket is cut apart.
            epubs = epubs.replace("[", "");
            epubs = epubs.replace("]", "");
            String[] epub = epubs.split(",");

            for (String s : epub) {
                s = DebugLog.unescape(s);
                File file = new File(s);
                // Only paths that resolve under the root books folder are deleted; others are
                // skipped silently.
                if (isInsideBooksFolder(file)) {
                    DebugLog.deleteRecursive(file);
                }
            }

            // Called once after the loop, whatever happened to each path.
            deleteBookAndNotify(username, bookId, method, 1, callbackID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares canonical paths, which resolves .. segments and symbolic links first, so
     * <root>/u1/../../x is rejected. Appending the separator to base rejects the root folder
     * itself and a sibling such as <root>2. An IOException while resolving counts as outside.
     */
    private boolean isInsideBooksFolder(File file) {
        try {
            String base = new File(getFilesDir().getAbsolutePath() + "/" + ApiConfig.ROOT_FOLDER).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * success here is the expiry result computed by getUserDetails.
     */
    public void sendUserDetailsCallback(int callBackID, String method, JSONObject data, boolean status, String username) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("method", method);
            jsonData.put("data", data);
            jsonData.put("success", status);
            jsonData.put("username", username);
            DebugLog.log("sendLogInCallBack = ", method, false);
            String url = "javascript:NativeBridge.resultForCallback( '" + callBackID + "',['" + jsonData.toString().replace("\\", "\\\\").replace("'", "\\'") + " '])";
            webView.loadUrl(url);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Marks the book pending in the database and tells the page it was deleted; status is sent as
     * a number.
     */
    public void deleteBookAndNotify(String username, String bookID, String method, int status, int callbackID) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("username", username);
            jsonData.put("bookId", bookID);
            jsonData.put("method", method);
            jsonData.put("isDeleted", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs, and the reply is sent, even if building the JSON failed.
        bookDatabase.markPending(bookID);

        String url = "javascript:NativeBridge.resultForCallback( '" + callbackID + "',['" + jsonData.toString().replace("\\", "\\\\").replace("'", "\\'") + " '])";
        webView.loadUrl(url);
    }

    /**
     * Sets up the download of one book: it parses the request and the nested epubDetails, records
     * the book and a restart row in the database, checks free space, then queues epub,
     * search-index, cover, metadata and map tasks in that order. An update sends everything to a
     * temp folder that handleDownloadProgress later moves over the book. Missing required fields
     * throw and send no reply.
     */
    public void downloadEpub(JSONObject jsonObject, int callbackID) {
        DebugLog.log(TAG, "downloadEpub = " + jsonObject.toString(), false);
        try {
            String method = jsonObject.getString("method");
            String username = jsonObject.getString("username");
            String bookId = jsonObject.getString("bookId");
            String bookName = jsonObject.getString("bookName");
            String layOut = jsonObject.getString("layout");
            String epubsDetails = jsonObject.getString("epubDetails");
            int shareInfoLen;

            String theme = jsonObject.getString("theme");
            String epubsUpdatedAt = jsonObject.getString("updatedAt");
            // isUpdate, coaching_book and level are optional: missing or null gives false, null
            // and -1.
            boolean isUpdate = jsonObject.isNull("isUpdate") ? false : jsonObject.getBoolean("isUpdate");
            String coachingBook = jsonObject.isNull("coaching_book") ? null : jsonObject.getString("coaching_book");
            DebugLog.log(TAG, "coaching_book = " + coachingBook, false);
            int level = jsonObject.isNull("level") ? -1 : jsonObject.getInt("level");


            DebugLog.log(TAG, "downloadEpub => " + " Method :-> " + method + ", UserName :-> " + username + ", BookId :-> " + bookId + ", LayOut :->" + layOut + ", BookName :-> " + bookName + ", EpubDetails :-> " + epubsDetails, false);

            epubsDetails = DebugLog.unescape(epubsDetails);
            JSONObject shareInfoJsonObj = new JSONObject(epubsDetails);
            // shareInfoLen is the number of keys in epubDetails and is passed to every task as
            // totalFiles; with exactly the five keys read below it is 5.
            shareInfoLen = shareInfoJsonObj.length();


            DebugLog.log(TAG, "shareInfoLen = " + shareInfoLen, false);
            String epubsObj = shareInfoJsonObj.getString("epubs");
            String searchIndexesObj = shareInfoJsonObj.getString("searchIndexes");
            String coversObj = shareInfoJsonObj.getString("covers");
            String getMetadataUrlObj = shareInfoJsonObj.getString("metadatas");
            String mapURLObj = shareInfoJsonObj.getString("maps");

            // Each list is unescaped here; the counts below come from a second unescape of this
            // text, while the arrays queued later are parsed from the text as it stands after this
            // step.
            epubsObj = DebugLog.unescape(epubsObj);
            searchIndexesObj = DebugLog.unescape(searchIndexesObj);
            coversObj = DebugLog.unescape(coversObj);

            getMetadataUrlObj = DebugLog.unescape(getMetadataUrlObj);
            mapURLObj = DebugLog.unescape(mapURLObj);

            DebugLog.log(TAG, "downloadEpub => " + epubsObj, false);
            DebugLog.log(TAG, "downloadEpub => " + searchIndexesObj, false);
            DebugLog.log(TAG, "downloadEpub => " + coversObj, false);
            DebugLog.log(TAG, "downloadEpub => " + getMetadataUrlObj, false);
            DebugLog.log(TAG, "downloadEpub => " + mapURLObj, false);


            String epubUrlStr = DebugLog.unescape(epubsObj);
            JSONArray epubUrlJsonArray = new JSONArray(epubUrlStr);
            int epubCount = epubUrlJsonArray.length();
            DebugLog.log(TAG, "epubCount => " + epubUrlJsonArray.length(), false);

            String searchIndexesUrlStr = DebugLog.unescape(searchIndexesObj);
            JSONArray searchIndexesUrlJsonArray = new JSONArray(searchIndexesUrlStr);
            int searchIndexCount = searchIndexesUrlJsonArray.length();
            DebugLog.log(TAG, "searchIndexCount => " + searchIndexesUrlJsonArray.length(), false);

            String coversUrl = DebugLog.unescape(coversObj);
            JSONArray coversUrlJsonArray = new JSONArray(coversUrl);
            int coverCount = coversUrlJsonArray.length();
            DebugLog.log(TAG, "coverCount => " + coversUrlJsonArray.length(), false);

            String tocUrl = DebugLog.unescape(getMetadataUrlObj);
            JSONArray tocUrlJsonArray = new JSONArray(tocUrl);
            int tocCount = tocUrlJsonArray.length();
            DebugLog.log(TAG, "tocCount => " + tocUrlJsonArray.length(), false);

            String mapUrl = DebugLog.unescape(mapURLObj);
            JSONArray mapUrlJsonArray = new JSONArray(mapUrl);
            int mapCount = mapUrlJsonArray.length();
            DebugLog.log(TAG, "mapCount => " + mapUrlJsonArray.length(), false);

            // The available-space figure multiplied by 1024 is treated as megabytes in the log and
            // in the message below; downloads go ahead only when it is above 100.
            float freeSize = (DebugLog.getAvailableSpace(Environment.getDataDirectory()) * 1024f);
            DebugLog.log(TAG, "downloadEpub => " + freeSize + " MB", false);

            // Creates the user folder, or its temp subfolder for an update, before any task is
            // queued.
            new File(getFilesDir().getAbsolutePath() + "/" + ApiConfig.ROOT_FOLDER + "/" + currentUserId + (isUpdate ? "/temp" : "")).mkdirs();

            String unZipPath;
            String zipPath;
            if (isUpdate) {
                unZipPath = getFilesDir().getAbsolutePath() + "/" + ApiConfig.ROOT_FOLDER + "/" + currentUserId + "/" + "temp";
                zipPath = getFilesDir().getAbsolutePath() + "/" + ApiConfig.ROOT_FOLDER + "/" + currentUserId + "/" + "temp";
            } else {
                unZipPath = getFilesDir().getAbsolutePath() + "/" + ApiConfig.ROOT_FOLDER + "/" + currentUserId;
                zipPath = getFilesDir().getAbsolutePath() + "/" + ApiConfig.ROOT_FOLDER + "/" + currentUserId;
            }

            progressTracker = new ProgressTracker();

            // Example: freeSize 40 gives remainingSize 60, shown as 60.0 in the message.
            final float remainingSize = 100 - freeSize;

            // A new book is inserted as pending; an update rewrites the existing row with status
            // update. Both happen before the space check, as does the restart row below.
            if (!isUpdate) {
                bookDatabase.insertBookDetails(bookId, currentUserId, bookName, layOut, "", "pending", theme, level, coachingBook, epubsUpdatedAt, false);

            } else {
                bookDatabase.updateBookDetails(bookId, currentUserId, bookName, layOut, "update", theme, level, coachingBook, epubsUpdatedAt, false);
            }

            // The whole request and the callback id are kept so syncPendingBooks can run this
            // method again after a failure.
            bookDatabase.insertDownloadRestartData(bookId, currentUserId, jsonObject.toString(), "pending", String.valueOf(callbackID));

            JSONArray epubsUrl = new JSONArray(epubsObj);
            DebugLog.log(TAG, "epubsJson => " + epubsUrl, false);
            JSONArray searchIndexesUrl = new JSONArray(searchIndexesObj);
            DebugLog.log(TAG, "epubsJson => " + searchIndexesUrl, false);
            JSONArray coversUrlArray = new JSONArray(coversObj);
            DebugLog.log(TAG, "epubsJson => " + coversUrlArray, false);

            JSONArray tocUrlArray = new JSONArray(getMetadataUrlObj);
            DebugLog.log(TAG, "epubsJson => " + tocUrlArray, false);
            JSONArray mapUrlArray = new JSONArray(mapURLObj);
            DebugLog.log(TAG, "epubsJson => " + mapUrlArray, false);


            // Below the threshold nothing is queued; the user sees a dialog and the page is told
            // the download failed.
            if (freeSize > 100) {
                pendingBookPaths = new ArrayList<>();

                JSONObject epubsJsonObj = epubsUrl.getJSONObject(0);
                JSONObject searchIndexesObjectJsonObj = searchIndexesUrl.getJSONObject(0);
                JSONObject coversUrlJsonObj = coversUrlArray.getJSONObject(0);
                JSONObject tocUrlJsonObj = tocUrlArray.getJSONObject(0);
                DebugLog.log(TAG, "coversUrl => " + coversUrlJsonObj, false);

                JSONObject mapURLJsonObj = mapUrlArray.getJSONObject(0);

                // Only the first entry of each list is checked; a missing or null url there fails
                // the book at once, before any task is queued. An empty list throws at
                // getJSONObject(0) above.
                if (epubsJsonObj.isNull("url") || searchIndexesObjectJsonObj.isNull("url") || coversUrlJsonObj.isNull("url") || tocUrlJsonObj.isNull("url") || mapURLJsonObj.isNull("url")) {
                    sendDownloadStatusToWeb(0, bookId, "", bookName, 0, 0, layOut, "", "fail", "", callbackID);
                } else {
                    // Each category gets its own file type name and type number from 1 to 5,
                    // carried by its tasks; handleDownloadProgress completes the book on the map
                    // category, queued last.
                    String prepareEpub = "epub";
                    String userId = currentUserId;
                    int epubType = 1;
                    String unzipLocation = zipPath;
                    String epubPath = unZipPath;
                    queueEpubTasks(epubsUrl, epubPath, unzipLocation, bookId, prepareEpub, bookName, shareInfoLen, layOut, epubCount, userId, epubType, callbackID, isUpdate);


                    prepareEpub = "search_indexes";
                    userId = currentUserId;
                    epubType = 2;
                    queueSearchIndexTasks(searchIndexesUrl, epubPath, unzipLocation, bookId, prepareEpub, bookName, shareInfoLen, layOut, searchIndexCount, userId, epubType, callbackID, isUpdate);


                    prepareEpub = "cover";
                    userId = currentUserId;
                    epubType = 3;
                    queueCoverTasks(coversUrlArray, epubPath, unzipLocation, bookId, prepareEpub, bookName, shareInfoLen, layOut, coverCount, userId, epubType, callbackID, isUpdate);

                    prepareEpub = "metadata";
                    userId = currentUserId;
                    epubType = 4;


                    queueMetadataTasks(tocUrlArray, epubPath, unzipLocation, bookId, prepareEpub, bookName, shareInfoLen, layOut, tocCount, userId, epubType, callbackID, isUpdate);


                    prepareEpub = "map";
                    userId = currentUserId;
                    epubType = 5;

                    queueMapTasks(mapUrlArray, epubPath, unzipLocation, bookId, prepareEpub, bookName, shareInfoLen, layOut, mapCount, userId, epubType, callbackID, isUpdate);


                }


            } else {
                // The dialog cannot be dismissed without its button; pressing ok tells the page
                // the download failed, with the same text as the error.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
                alertDialogBuilder
                        .setMessage("Your device is nearly full . please clear " + remainingSize + " MB and try again.")
                        .setCancelable(false)
                        .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                String msg = "Your device is nearly full . please clear " + remainingSize + " MB and try again.";
                                // bookId, bookName, layOut and callbackID are effectively final
                                // locals, so the listener can capture them.
                                sendDownloadStatusToWeb(0, bookId, "", bookName, 0, 0, layOut, "", "fail", msg, callbackID);

                            }


                        });
                AlertDialog alert = alertDialogBuilder.create();
                alert.show();
                DownloadQueue downloadQueue = new DownloadQueue(this);
                downloadQueue.stopQueue();

            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }


    /**
     * Turns JWT claims into a flat JSON object by reading each claim through Claim.asString and
     * serializing the map with Gson. Returns null if Gson's output cannot be parsed back.
     */
    private JSONObject toJsonObject(Map<String, Claim> claimMap) {
        Map<String, Object> claims = new HashMap<>();
        for (String k : claimMap.keySet()) {
            // Every claim value is read as a string, so non-text claims do not keep their JSON
            // type.
            claims.put(k, claimMap.get(k).asString());
        }
        String str = new Gson().toJson(claims);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(str);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }


    /**
     * Writes the page's libraryDetails text as the current user's Library.json, replacing any
     * existing file, and replies success, or fail if writing threw. The text is written as given;
     * other handlers read it back through DebugLog.readJsonFile. A missing libraryDetails key
     * throws before jsonData exists, so no reply is sent.
     */
    public void storeLibraryDetails(JSONObject jsonObject, int callbackID) {
        JSONObject jsonData = null;

        try {
            String storeLibraryDetails = jsonObject.getString("libraryDetails");
            jsonData = new JSONObject();
            jsonData.put("status", "fail");
            jsonData.put("username", currentUserId);
            jsonData.put("method", "storeLibraryDetails");
            jsonData.put("error", "");

            File filePath = new File(getFilesDir().getAbsolutePath() + "/" + ApiConfig.ROOT_FOLDER + "/" + currentUserId);
            // mkdirs returns false when the folder already exists, which is only printed.
            boolean dirCreatedBool = filePath.mkdirs();
            System.out.println("APP mkDir --> " + dirCreatedBool);
            File file = new File(filePath, "Library.json");
            DebugLog.log(TAG, "Write Path //// " + file, false);
            String message = "";
            // Both branches write the same text to the same file; the existing file is deleted
            // first in the second branch.
            if (!file.exists()) {
                try (FileWriter fileWriter = new FileWriter(filePath + "/" + "Library.json")) {
                    fileWriter.append(storeLibraryDetails);
                }
                message = "Write JSON Success";
                DebugLog.log(TAG, message, false);
            } else {
                if (file.exists()) {
                    boolean deleteStatus = file.delete();
                    System.out.println("APP delete --> " + deleteStatus);
                    try (FileWriter fileWriter = new FileWriter(filePath + "/" + "Library.json")) {
                        fileWriter.append(storeLibraryDetails);
                    }
                    message = "ReWrite JSON Success";
                    DebugLog.log(TAG, message, false);
                }
            }
            // Reached only when no exception was thrown, so an IOException leaves status fail in
            // the reply.
            jsonData.put("status", "success");

        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }

        // jsonData is null only when reading libraryDetails failed, and then the page gets no
        // reply.
        if (jsonData != null) {
            String url = "javascript:NativeBridge.resultForCallback( '" + callbackID + "',['" + jsonData.toString().replace("\\", "\\\\").replace("'", "\\'") + " '])";
            webView.loadUrl(url);
        }
    }

    /**
     * Returns the built-in version 2.0.5, the same literal onSuccess compares the server version
     * against; change both together.
     */
    public void getAppVersion(JSONObject request, int callbackID) {
        try {
            String method = request.getString("method");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("method", method);
            jsonObject.put("version", "2.0.5");
            String url = "javascript:NativeBridge.resultForCallback( '" + callbackID + "',['" + jsonObject.toString().replace("\\", "\\\\").replace("'", "\\'") + " '])";
            webView.loadUrl(url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Progress and completion message for downloads, always tagged with method downloadEpub and
     * the current user. The callback id is written unquoted, unlike other replies.
     */
    public void sendDownloadProgressToWeb(double progress, String bookId, String type, String epubsTitle, int totalFiles, int currentFileNo, String layOut,
                                          String isMultiFile, String status, String msg, int callBackId, boolean isFirst) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("bookId", bookId);
            jsonData.put("bookName", epubsTitle);
            jsonData.put("currentFile", currentFileNo);
            jsonData.put("downloadType", type);
            jsonData.put("fileCount", totalFiles);
            jsonData.put("layout", layOut);
            jsonData.put("method", "downloadEpub");
            jsonData.put("multipleFiles", isMultiFile);
            jsonData.put("progress", progress);
            jsonData.put("status", status);
            jsonData.put("username", currentUserId);
            jsonData.put("isFirst", isFirst);
            jsonData.put("error", msg);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Same escaping as the other replies, but without the trailing space inside the string.
        String url = "javascript:NativeBridge.resultForCallback(" + callBackId + ",['" + jsonData.toString().replace("\\", "\\\\").replace("'", "\\'") + "'])";
        DebugLog.log(TAG, url, false);
        webView.loadUrl(url);

    }

    /**
     * Shorter status message used for failures and handleDownloadFailure; downloadType is always
     * empty, and the method argument fills the method field, which downloadEpub passes as an empty
     * string.
     */
    public void sendDownloadStatusToWeb(int progress, String bookId, String method, String epubsTitle, int totalFile, int currentFile, String layOut,
                                        String isMultiFile, String status, String msg, int callBackId) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("bookId", bookId);
            jsonData.put("downloadType", "");
            jsonData.put("method", method);
            jsonData.put("multipleFiles", isMultiFile);
            jsonData.put("progress", progress);
            jsonData.put("status", status);
            jsonData.put("username", currentUserId);
            jsonData.put("error", msg);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = "javascript:NativeBridge.resultForCallback( '" + callBackId + "',['" + jsonData.toString().replace("\\", "\\\\").replace("'", "\\'") + " '])";
        webView.loadUrl(url);
    }

    /**
     * Yes only finishes the activity; it does not call logOut or clear stored user data.
     */
    private void showLogoutConfirmDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
        alertDialogBuilder
                .setMessage("You are about to close and log out of the app. Are you sure you want to log out?")
                .setCancelable(false)
                .setPositiveButton("Yes", (dialog, id) -> {
                    closeApp(dialog, id);
                })
                .setNegativeButton("No", (dialog, id) -> dismissLogoutDialog(dialog, id));

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    private static void dismissLogoutDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    private void closeApp(DialogInterface dialog, int id) {
        finish();
    }

    /**
     * Shown only when the server version is non-null and differs from the built-in one, ignoring
     * case: 2.0.6 shows it, 2.0.5 does not. When shown, stopQueue is called and the dialog cannot
     * be dismissed without a button.
     */
    private void showUpdateAvailableDialog(String version, String opString) {
        if (!version.equalsIgnoreCase(opString) && opString != null) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
            alertDialogBuilder
                    .setMessage("There is an update to the app available. Would you like to download it now?")
                    .setCancelable(false)
                    .setPositiveButton("Yes", (dialog, id) -> openPlayStoreForUpdate(dialog, id))
                    .setNegativeButton("No", (dialog, id) -> dismissUpdateDialog(dialog, id));

            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();
            DownloadQueue downloadQueue = new DownloadQueue(this);
            downloadQueue.stopQueue();
        }
    }

    /**
     * Same version test as showUpdateAvailableDialog. No closes the activity; Yes opens the store
     * and switches the WebView to the loading page.
     */
    private void showUpgradeRequiredDialog(String version, String opString) {
        if (!version.equalsIgnoreCase(opString) && opString != null) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder
                    .setMessage("There is an essential upgrade to the app you must install before you can use it. Would you like to download it now? If you select 'No', the app will close.")
                    .setCancelable(false)
                    .setPositiveButton("Yes", (dialog, id) -> openPlayStoreAndReload(dialog, id))
                    .setNegativeButton("No", (dialog, id) -> cancelAndClose(dialog, id));

            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();
            DownloadQueue downloadQueue = new DownloadQueue(this);
            downloadQueue.stopQueue();
        }
    }

    /**
     * Opens the app's store page by https URL, falling back to the market: scheme when no activity
     * can handle the https link.
     */
    private void openPlayStoreForUpdate(DialogInterface dialog, int which) {
        final String appPackageName = getPackageName();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName + "&hl=en"));
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
            startActivity(intent);
        }
    }

    private static void dismissUpdateDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * Same store opening as openPlayStoreForUpdate, followed by loading the bundled loading page
     * in place of the reader.
     */
    private void openPlayStoreAndReload(DialogInterface dialog, int which) {
        final String appPackageName = getPackageName();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName + "&hl=en"));
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
            startActivity(intent);
        }
        // The reader page is replaced, so the app cannot be used from this WebView until it is
        // reloaded.
        webView.loadUrl(loadingUrl);
    }

    /**
     * Cancels the dialog and closes the activity, since the upgrade is required.
     */
    private void cancelAndClose(DialogInterface dialog, int id) {
        dialog.cancel();
        finish();
    }

    /**
     * Forwards each progress report to the page with status "In Progress"; completion goes out
     * separately through handleDownloadProgress. isMultiFile is Y when the category has more than
     * one file, else N, including for 0.
     */
    @Override
    public void onDownloadProgressUpdate(double percentage, String bookId, String type, String bookName, int fileCount, String layOut, int totalFileCount, int currentFileNo, int callBackId, boolean isFirstSilentTask) {
        String isMultiFile = totalFileCount > 1 ? "Y" : "N";
        String syncStatus = "In Progress";
        DebugLog.log(TAG, "Progress = " + percentage + ", BookName = " + bookName + ", Download Type = " + type, false);
        sendDownloadProgressToWeb(percentage, bookId, type, bookName, fileCount, currentFileNo, layOut, isMultiFile, syncStatus, "", callBackId, isFirstSilentTask);
    }

    @Override
    public void onTaskCompleted(String outputName, String fileType, String url) {

    }


    @Override
    public void onTaskEnded(String outputName, String fileType, boolean isFinished, String url) {

    }


    /**
     * Queues one task per epub entry. The archive is saved in destinationPath and unpacked into
     * unzipLocationPath/folder; both the unpack folder and the archive path go into
     * pendingBookPaths. Reflow entries are always single-file; others only when the category count
     * is 1 or less.
     */
    private void queueEpubTasks(JSONArray epubsJson, String destinationPath, String unzipLocationPath, String bookId, String prepareEpub, String bookName, int
            shareInfoLen, String layOut, int totalFileCount, String userId, int epubsType, int callbackId, boolean isUpdate) {
        try {
            DebugLog.log(TAG, "epubsJson isUpdate => " + isUpdate, false);
            for (int i = 0; i < epubsJson.length(); i++) {

                String filename;
                String folderName;
                JSONObject item = epubsJson.getJSONObject(i);
                folderName = item.getString("extractFolderName");
                String str = item.getString("url");
                DownloadTask downloadTask;
                // The text after the last underscore decides reflow: Maths_reflow gives reflow,
                // Maths_fixed gives fixed, and a name with no underscore is compared whole.
                String isReflowBook = folderName.substring(folderName.lastIndexOf("_") + 1);
                if (DebugLog.isEqual(isReflowBook, "reflow")) {

                    DebugLog.log(TAG, "epubsJson_reflow => " + folderName, false);
                    DebugLog.log(TAG, "epubsJson_reflow => " + str, false);
                    // The file name is everything after the last slash, query string included,
                    // unlike in the other queue methods.
                    filename = str.substring(str.lastIndexOf("/") + 1);
                    downloadTask = createDownloadTask(str, filename, destinationPath, unzipLocationPath + "/" + folderName, bookId, prepareEpub, bookName, shareInfoLen, layOut, totalFileCount, userId, destinationPath + "/" + folderName, epubsType, callbackId, folderName, isUpdate, true);
                    pendingBookPaths.add(unzipLocationPath + "/" + folderName + "/");
                    pendingBookPaths.add(destinationPath + "/" + filename + "/");
                    downloadQueue.enqueue(downloadTask);

                } else {
                    // Example: one epub gives true, two give false.
                    boolean singleFile = totalFileCount <= 1;

                    DebugLog.log(TAG, "epubsJson_fixed => " + folderName, false);
                    DebugLog.log(TAG, "epubsJson_fixed => " + str, false);

                    filename = str.substring(str.lastIndexOf("/") + 1);

                    pendingBookPaths.add(unzipLocationPath + "/" + folderName + "/");
                    pendingBookPaths.add(destinationPath + "/" + filename + "/");
                    downloadTask = createDownloadTask(str, filename, destinationPath, unzipLocationPath + "/" + folderName, bookId, prepareEpub, bookName, shareInfoLen, layOut, totalFileCount, userId, destinationPath + "/" + folderName, epubsType, callbackId, folderName, isUpdate, singleFile);
                    downloadQueue.enqueue(downloadTask);
                }


            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Differs from queueEpubTasks in its paths: the file is saved inside destinationPath/folder,
     * the unzip directory is the base folder itself, and only the save folder is recorded in
     * pendingBookPaths.
     */
    private void queueSearchIndexTasks(JSONArray epubsJson, String destinationPath, String unzipLocationPath, String bookId, String prepareEpub, String bookName, int
            shareInfoLen, String layOut, int totalFileCount, String userId, int epubsType, int callbackId, boolean isUpdate) {
        try {
            for (int i = 0; i < epubsJson.length(); i++) {
                String filename;
                String folderName;
                JSONObject item = epubsJson.getJSONObject(i);
                folderName = item.getString("extractFolderName");
                String str = item.getString("url");
                DownloadTask downloadTask;
                String isReflowBook = folderName.substring(folderName.lastIndexOf("_") + 1);
                if (DebugLog.isEqual(isReflowBook, "reflow")) {
                    DebugLog.log(TAG, "epubsJson_reflow => " + folderName, false);
                    DebugLog.log(TAG, "epubsJson_reflow => " + str, false);

                    if (str.contains("?")) {
                        String filePath = str.substring(0, str.indexOf("?"));
                        filename = filePath.substring(filePath.lastIndexOf("/") + 1);
                    } else {
                        filename = str.substring(str.lastIndexOf("/") + 1);
                    }
                    downloadTask = createDownloadTask(str, filename, destinationPath + "/" + folderName, unzipLocationPath, bookId, prepareEpub, bookName, shareInfoLen, layOut, totalFileCount, userId, destinationPath + "/" + folderName, epubsType, callbackId, folderName, isUpdate, true);
                    pendingBookPaths.add(destinationPath + "/" + folderName + "/");
                    downloadQueue.enqueue(downloadTask);

                } else {
                    boolean singleFile = totalFileCount <= 1;

                    DebugLog.log(TAG, "epubsJson_fixed => " + folderName, false);
                    DebugLog.log(TAG, "epubsJson_fixed => " + str, false);

                    if (str.contains("?")) {
                        String filePath = str.substring(0, str.indexOf("?"));
                        filename = filePath.substring(filePath.lastIndexOf("/") + 1);
                    } else {
                        filename = str.substring(str.lastIndexOf("/") + 1);
                    }

                    downloadTask = createDownloadTask(str, filename, destinationPath + "/" + folderName, unzipLocationPath, bookId, prepareEpub, bookName, shareInfoLen, layOut, totalFileCount, userId, destinationPath + "/" + folderName, epubsType, callbackId, folderName, isUpdate, singleFile);
                    pendingBookPaths.add(destinationPath + "/" + folderName + "/");
                    downloadQueue.enqueue(downloadTask);
                }


            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every cover is saved as thumb.jpg inside destinationPath/folder, whatever its URL's file
     * name.
     */
    private void queueCoverTasks(JSONArray epubsJson, String destinationPath, String unzipLocationPath, String bookId, String prepareEpub, String bookName, int
            shareInfoLen, String layOut, int totalFileCount, String userId, int epubsType, int callbackId, boolean isUpdate) {
        try {
            for (int i = 0; i < epubsJson.length(); i++) {
                String folderName;
                JSONObject item = epubsJson.getJSONObject(i);
                folderName = item.getString("extractFolderName");
                String str = item.getString("url");
                DownloadTask downloadTask;
                String isReflowBook = folderName.substring(folderName.lastIndexOf("_") + 1);
                if (DebugLog.isEqual(isReflowBook, "reflow")) {
                    DebugLog.log(TAG, "epubsJson_reflow => " + folderName, false);
                    DebugLog.log(TAG, "epubsJson_reflow => " + str, false);
                    // Reflow covers are always single-file, like the other categories.
                    downloadTask = createDownloadTask(str, "thumb.jpg", destinationPath + "/" + folderName, unzipLocationPath, bookId, prepareEpub, bookName, shareInfoLen, layOut, totalFileCount, userId, destinationPath + "/" + folderName, epubsType, callbackId, folderName, isUpdate, true);
                    pendingBookPaths.add(destinationPath + "/" + folderName + "/");
                    downloadQueue.enqueue(downloadTask);

                } else {
                    boolean singleFile = totalFileCount <= 1;

                    DebugLog.log(TAG, "epubsJson_fixed => " + folderName, false);
                    DebugLog.log(TAG, "epubsJson_fixed => " + str, false);


                    downloadTask = createDownloadTask(str, "thumb.jpg", destinationPath + "/" + folderName, unzipLocationPath, bookId, prepareEpub, bookName, shareInfoLen, layOut, totalFileCount, userId, destinationPath + "/" + folderName, epubsType, callbackId, folderName, isUpdate, singleFile);
                    pendingBookPaths.add(destinationPath + "/" + folderName + "/");
                    downloadQueue.enqueue(downloadTask);
                }


            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Same layout as queueSearchIndexTasks; only the file type name and type number passed in
     * differ.
     */
    private void queueMetadataTasks(JSONArray epubsJson, String destinationPath, String unzipLocationPath, String bookId, String prepareEpub, String bookName, int
            shareInfoLen, String layOut, int totalFileCount, String userId, int epubsType, int callbackId, boolean isUpdate) {
        try {
            for (int i = 0; i < epubsJson.length(); i++) {
                String folderName;
                JSONObject item = epubsJson.getJSONObject(i);
                folderName = item.getString("extractFolderName");
                String str = item.getString("url");
                DownloadTask downloadTask;
                String isReflowBook = folderName.substring(folderName.lastIndexOf("_") + 1);
                if (DebugLog.isEqual(isReflowBook, "reflow")) {
                    DebugLog.log(TAG, "epubsJson_reflow => " + folderName, false);
                    DebugLog.log(TAG, "epubsJson_reflow => " + str, false);
                    String filename;
                    if (str.contains("?")) {
                        String filePath = str.substring(0, str.indexOf("?"));
                        filename = filePath.substring(filePath.lastIndexOf("/") + 1);
                    } else {
                        filename = str.substring(str.lastIndexOf("/") + 1);
                    }
                    downloadTask = createDownloadTask(str, filename, destinationPath + "/" + folderName, unzipLocationPath, bookId, prepareEpub, bookName, shareInfoLen, layOut, totalFileCount, userId, destinationPath + "/" + folderName, epubsType, callbackId, folderName, isUpdate, true);
                    pendingBookPaths.add(destinationPath + "/" + folderName + "/");
                    downloadQueue.enqueue(downloadTask);

                } else {
                    boolean singleFile = totalFileCount <= 1;

                    DebugLog.log(TAG, "epubsJson_fixed => " + folderName, false);
                    DebugLog.log(TAG, "epubsJson_fixed => " + str, false);
                    String filename;
                    if (str.contains("?")) {
                        String filePath = str.substring(0, str.indexOf("?"));
                        filename = filePath.substring(filePath.lastIndexOf("/") + 1);
                    } else {
                        filename = str.substring(str.lastIndexOf("/") + 1);
                    }
                    downloadTask = createDownloadTask(str, filename, destinationPath + "/" + folderName, unzipLocationPath, bookId, prepareEpub, bookName, shareInfoLen, layOut, totalFileCount, userId, destinationPath + "/" + folderName, epubsType, callbackId, folderName, isUpdate, singleFile);
                    pendingBookPaths.add(destinationPath + "/" + folderName + "/");
                    downloadQueue.enqueue(downloadTask);
                }


            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Same layout as queueSearchIndexTasks. Because maps are queued last, it then stores all of a
     * new book's collected paths as the pending download's local file path.
     */
    private void queueMapTasks(JSONArray epubsJson, String destinationPath, String unzipLocationPath, String bookId, String prepareEpub, String bookName, int
            shareInfoLen, String layOut, int totalFileCount, String userId, int epubsType, int callbackId, boolean isUpdate) {
        try {
            for (int i = 0; i < epubsJson.length(); i++) {
                String filename;
                String folderName;
                JSONObject item = epubsJson.getJSONObject(i);
                folderName = item.getString("extractFolderName");
                String str = item.getString("url");
                DownloadTask downloadTask;
                String isReflowBook = folderName.substring(folderName.lastIndexOf("_") + 1);
                if (DebugLog.isEqual(isReflowBook, "reflow")) {
                    DebugLog.log(TAG, "epubsJson_reflow => " + folderName, false);
                    DebugLog.log(TAG, "epubsJson_reflow => " + str, false);
                    if (str.contains("?")) {
                        String filePath = str.substring(0, str.indexOf("?"));
                        filename = filePath.substring(filePath.lastIndexOf("/") + 1);
                    } else {
                        filename = str.substring(str.lastIndexOf("/") + 1);
                    }
                    downloadTask = createDownloadTask(str, filename, destinationPath + "/" + folderName, unzipLocationPath, bookId, prepareEpub, bookName, shareInfoLen, layOut, totalFileCount, userId, destinationPath + "/" + folderName, epubsType, callbackId, folderName, isUpdate, true);
                    pendingBookPaths.add(destinationPath + "/" + folderName + "/");
                    downloadQueue.enqueue(downloadTask);

                } else {
                    boolean singleFile = totalFileCount <= 1;

                    DebugLog.log(TAG, "epubsJson_fixed => " + folderName, false);
                    DebugLog.log(TAG, "epubsJson_fixed => " + str, false);

                    if (str.contains("?")) {
                        String filePath = str.substring(0, str.indexOf("?"));
                        filename = filePath.substring(filePath.lastIndexOf("/") + 1);
                    } else {
                        filename = str.substring(str.lastIndexOf("/") + 1);
                    }
                    downloadTask = createDownloadTask(str, filename, destinationPath + "/" + folderName, unzipLocationPath, bookId, prepareEpub, bookName, shareInfoLen, layOut, totalFileCount, userId, destinationPath + "/" + folderName, epubsType, callbackId, folderName, isUpdate, singleFile);
                    pendingBookPaths.add(destinationPath + "/" + folderName + "/");
                    downloadQueue.enqueue(downloadTask);
                }


            }

            // Updates skip this, since their files land in temp and are moved into the book by
            // handleDownloadProgress.
            if (!isUpdate) {
                // joinBookIds runs twice, once for the log and once for the database, and each
                // call updates progressTracker again.
                DebugLog.log(TAG + " UpdateDB--Map ", joinBookIds(pendingBookPaths), false);
                bookDatabase.updateDownloadLocalFilePath(bookId, userId, "pending", joinBookIds(pendingBookPaths));
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies every setting onto a new DownloadTask. totalFiles receives shareInfoLen from
     * downloadEpub, while totalFileCount is the size of this task's own category list.
     */
    private DownloadTask createDownloadTask(String str, String filename, String destinationPath, String unzipLocationPath, String bookId, String prepareEpub, String bookName, int
            totalFiles, String layOut, int totalFileCount, String userId, String epubPath, int epubsType, int callbackId, String serverFolderName, boolean isUpdate, boolean singleFile) {
        DebugLog.log(TAG + " CallbackId CreateTask = ", String.valueOf(callbackId), false);
        DebugLog.log(TAG + " isUpdate CreateTask = ", String.valueOf(isUpdate), false);

        DownloadTask downloadTask = new DownloadTask(this);
        downloadTask.setUrl(str);
        downloadTask.setSaveDirectory(destinationPath);
        downloadTask.setOutputName(filename);

        downloadTask.setUnzipDirectory(unzipLocationPath);
        downloadTask.setBookId(bookId);
        downloadTask.setFileType(prepareEpub);
        downloadTask.setBookName(bookName);
        downloadTask.setTotalFiles(totalFiles);

        downloadTask.setLayout(layOut);
        downloadTask.setTotalFileCount(totalFileCount);
        downloadTask.setUserId(userId);
        downloadTask.setEpubPath(epubPath);
        downloadTask.setEpubType(epubsType);
        downloadTask.setCallbackId(callbackId);
        downloadTask.setFolderName(serverFolderName);
        downloadTask.setUpdated(isUpdate);
        downloadTask.setSingleFile(singleFile);
        // Registering the activity as listener is what routes this task's progress into
        // onDownloadProgressUpdate.
        downloadTask.setProgressListener(this);

        return downloadTask;
    }

}
