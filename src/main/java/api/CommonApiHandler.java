/*
 * Turns a request that the page describes in JSON into one of ApiService's four calls and runs it
 * asynchronously. The header map is copied from "headers", and the body's media type is taken from
 * the Content-Type header or defaults to application/json. When the call ends, answer sends the
 * page a JSON text holding "result" and "statusCode", posted on the UI thread through
 * NativeBridge.resultForCallback under the page's callback id. This happens for a success, an
 * error response and a transport failure alike.
 */
package api;

import android.app.Activity;
import android.webkit.WebView;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import download.DebugLog;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes the web API request that the page describes ({"url", "method", "headers", "body"}) and
 * answers the page with {"result": the response body}, Gson-encoded.
 */
public class CommonApiHandler {

    private static final String TAG = CommonApiHandler.class.getSimpleName();

    public void call(Activity activity, ApiService apiService, JSONObject dataJson, WebView webView, int callbackID) throws JSONException {
        String url = dataJson.getString("url");
        // A missing method means GET, and so does any value other than POST, PUT or DELETE (case
        // is ignored), because the final else sends it to get.
        String method = dataJson.optString("method", "GET");
        Map<String, String> headers = new HashMap<>();
        JSONObject headersJson = dataJson.optJSONObject("headers");
        if (headersJson != null) {
            for (Iterator<String> keys = headersJson.keys(); keys.hasNext(); ) {
                String key = keys.next();
                headers.put(key, headersJson.getString(key));
            }
        }
        // The lookup is case-sensitive, so a header named "content-type" leaves the media type at
        // application/json. A missing "body" becomes the empty string, and the body is built for
        // every method but only passed to post and put.
        String contentType = headers.containsKey("Content-Type") ? headers.get("Content-Type") : "application/json";
        RequestBody body = RequestBody.create(MediaType.parse(contentType), dataJson.optString("body"));

        Call<ResponseBody> call;
        if (method.equalsIgnoreCase("POST")) {
            call = apiService.post(url, headers, body);
        } else if (method.equalsIgnoreCase("PUT")) {
            call = apiService.put(url, headers, body);
        } else if (method.equalsIgnoreCase("DELETE")) {
            call = apiService.delete(url, headers);
        } else {
            call = apiService.get(url, headers);
        }
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A non-2xx response is still answered with its error body text and its real
                // status code. Only a failure to read the body goes through onFailure, which
                // answers "error" with status 0.
                ResponseBody responseBody = response.isSuccessful() ? response.body() : response.errorBody();
                try {
                    answer(activity, webView, callbackID, responseBody == null ? "" : responseBody.string(), response.code());
                } catch (IOException e) {
                    onFailure(call, e);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                DebugLog.log(TAG, "commonAPICallBack failed: " + t, true);
                answer(activity, webView, callbackID, "error", 0);
            }
        });
    }

    private void answer(Activity activity, WebView webView, int callbackID, String result, int statusCode) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("result", result);
            jsonData.put("statusCode", statusCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Gson turns the JSON text into a quoted JSON string literal with its quotes escaped, so
        // it can sit inside the javascript: array and reach the page as a string.
        String encodedString = new Gson().toJson(jsonData.toString());
        String url = "javascript:NativeBridge.resultForCallback( '" + callbackID + "',[" + encodedString + " ])";
        // WebView methods must be called on the UI thread, so the load is posted there.
        activity.runOnUiThread(() -> webView.loadUrl(url));
    }
}
