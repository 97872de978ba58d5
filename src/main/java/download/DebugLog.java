/*
 * Static helpers that keep no state; each works only on its arguments or on Android system
 * services. They cover logging, the Base64 text encoding used on the page bridge, reading JSON
 * files, UTC timestamps, recursive copy and delete, undoing JSON string escapes, and checks for
 * free space and connectivity.
 */
package download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StatFs;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared by the app: logging, the bridge's encoding, files, time and network state.
 */
public class DebugLog {

    public static void log(String tag, String message, boolean isError) {
        if (isError) {
            // String.valueOf logs a null message as "null" instead of throwing.
            Log.e(tag, String.valueOf(message));
        } else {
            Log.d(tag, String.valueOf(message));
        }
    }

    public static void clearCache(Context context) {
        // listFiles returns null if the cache folder cannot be listed, so nothing is deleted in
        // that case.
        File[] files = context.getCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                deleteRecursive(file);
            }
        }
    }

    public static void clearCookies() {
        // Passing a null callback means the removal runs asynchronously and nothing reports when
        // it has finished.
        CookieManager.getInstance().removeAllCookies(null);
    }

    /**
     * The bridge's encoding: Base64 of the UTF-8 text, so that a message fits inside a JavaScript
     * string literal. dist/index.html encodes and decodes the same way.
     */
    public static String encode(String text) {
        // NO_WRAP keeps the output on one line. The default flags would add line breaks, and a
        // line break inside a JavaScript string literal breaks the literal.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decode(String encoded) {
        // trim drops whitespace around the text before decoding, and DEFAULT also accepts line
        // breaks inside the Base64.
        return new String(Base64.decode(encoded.trim(), Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    /**
     * A file that is missing or cannot be read gives an empty object. Text that is read but is not
     * valid JSON still throws a JSONException to the caller.
     */
    public static JSONObject readJsonFile(File file) throws JSONException {
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            log("DebugLog", "readJsonFile " + e, true);
            return new JSONObject();
        }
    }

    public static String getCurrentTimestamp() {
        // The pattern gives milliseconds and a literal Z, and the time zone is set to UTC so that
        // the Z is accurate. Locale.US keeps the digits ASCII.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    public static Date getCurrentDate() {
        return new Date();
    }

    public static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        // Children are deleted first because File.delete fails on a folder that still has
        // contents. The boolean results are ignored, so a file that could not be deleted stays
        // without any notice.
        file.delete();
    }

    /** Copies a file, or a folder with all it holds. */
    public static void copy(String from, String to) {
        File source = new File(from);
        File target = new File(to);
        String[] children = source.list();
        // list returns null for a plain file, so a plain file takes the stream-copy path. An empty
        // folder gives an empty array and still creates the target folder.
        if (source.isDirectory() && children != null) {
            target.mkdirs();
            for (String child : children) {
                copy(new File(source, child).getPath(), new File(target, child).getPath());
            }
            return;
        }
        // The target path must have a parent part, because the parent folders are created before
        // the stream opens.
        target.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            // Errors are only logged, so the caller cannot tell that the copy failed, and a partly
            // written target can remain.
            log("DebugLog", "copy " + e, true);
        }
    }

    /** Undoes JSON string escaping, and drops the quotes around a single quoted value. */
    public static String unescape(String text) {
        String value = text.trim();
        // For example, the text "line\nend" with its surrounding quotes becomes line, a real
        // newline, then end.
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1);
        }
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A backslash that is the last character is kept as it is.
            if (c != '\\' || i + 1 == value.length()) {
                result.append(c);
                continue;
            }
            char next = value.charAt(++i);
            switch (next) {
                case 'n': result.append('\n'); break;
                case 't': result.append('\t'); break;
                case 'r': result.append('\r'); break;
                case 'b': result.append('\b'); break;
                case 'f': result.append('\f'); break;
                case 'u':
                    result.append((char) Integer.parseInt(value.substring(i + 1, i + 5), 16));
                    i += 4;
                    break;
                // Escapes such as \" \\ and \/ land here and append only the escaped character.
                default: result.append(next);
            }
        }
        return result.toString();
    }

    /** Free space of the partition that holds path, in GB. */
    public static float getAvailableSpace(File path) {
        StatFs stat = new StatFs(path.getPath());
        // Divides bytes by 1024³. For example, 53,687,091,200 available bytes gives 50.0.
        return stat.getAvailableBytes() / (1024f * 1024f * 1024f);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // unavailable.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isEqual(String first, String second) {
        // A null first argument gives false, and so does a null second argument, through
        // equalsIgnoreCase.
        return first != null && first.equalsIgnoreCase(second);
    }

    /** The last path segment of url, named as MainActivity names the downloaded file. */
    public static String getFileName(String url) {
        return url.substring(url.lastIndexOf("/") + 1);
    }
}
