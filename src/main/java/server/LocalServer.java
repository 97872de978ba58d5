package server;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import download.DebugLog;
import fi.iki.elonen.NanoHTTPD;

/**
 * The local web server behind the web view, started when it is created. /android_asset/PATH
 * answers the app's asset PATH; any other path answers the file at that absolute path, such as a
 * downloaded book's files.
 */
public class LocalServer extends NanoHTTPD {

    private static final String TAG = LocalServer.class.getSimpleName();
    private static final String ASSET_PREFIX = "/android_asset/";
    private final Context context;

    public LocalServer(Context context, int port) {
        super(port);
        this.context = context.getApplicationContext();
        try {
            start(SOCKET_READ_TIMEOUT, false);
            DebugLog.log(TAG, "Serving on port " + port, false);
        } catch (IOException e) {
            DebugLog.log(TAG, "Port " + port + " is already in use: " + e, true);
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        String mimeType = getMimeTypeForFile(uri);
        try {
            if (uri.startsWith(ASSET_PREFIX)) {
                return newChunkedResponse(Response.Status.OK, mimeType, context.getAssets().open(uri.substring(ASSET_PREFIX.length())));
            }
            File file = new File(uri);
            if (file.isFile()) {
                return newFixedLengthResponse(Response.Status.OK, mimeType, new FileInputStream(file), file.length());
            }
        } catch (IOException e) {
            DebugLog.log(TAG, "Not found: " + uri, false);
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
    }
}
