/*
 * Fetches the service's base endpoint once in the background and hands the body to a FetchCallback
 * on the UI thread. doInBackground() makes the request and returns the body or null.
 * onPostExecute() turns null into onFailure and any other result into onSuccess.
 */
package download;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import config.ApiConfig;
import org.json.JSONObject;

public class ServiceFetchTask extends AsyncTask<String, Integer, String> {
    public JSONObject response;
    private static final String LOG_TAG = ServiceFetchTask.class.getSimpleName();
    public interface FetchCallback {
        void onSuccess(String output);

        void onFailure(String output);
    }

    public FetchCallback callback;

    public ServiceFetchTask(FetchCallback callback) {
        this.callback = callback;
    }

    /**
     * The string arguments are ignored; the request always goes to ApiConfig.BASE_URL with the
     * x-api-key header. Any exception, including a ClassCastException if that URL is not HTTPS, is
     * logged and yields null.
     */
    @Override
    protected String doInBackground(String... strings) {
        URL url;
        try {
            Log.d(LOG_TAG, "doInBackground: " + response);
            String requestURL;
            requestURL = ApiConfig.BASE_URL;
            url = new URL(requestURL);
            Log.d(LOG_TAG, "doInBackground: " + url);
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.addRequestProperty("x-api-key", ApiConfig.API_KEY);
            int responseCode = urlConnection.getResponseCode();
            Log.i(LOG_TAG, "doInBackground: Http service responseCoded " + responseCode);
            // Only 200 counts as success; any other code, even another 2xx, returns null.
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                try (BufferedReader in = new BufferedReader(
                        new InputStreamReader(
                                urlConnection.getInputStream()))) {
                    StringBuilder sb = new StringBuilder();
                    String output;
                    // readLine() strips line breaks, so a body of "{", a newline and "}" comes
                    // back as "{}".
                    while ((output = in.readLine()) != null) {
                        sb.append(output);
                    }
                    Log.d("Inside If else>>>>", sb.toString());
                    return sb.toString();
                }
            } else {
                Log.i(LOG_TAG, "doInBackground: Http service call failed");
            }
        } catch (Exception e) {
            Log.i(LOG_TAG, "doInBackground: " + e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        if (null != callback) {
            // onFailure always receives null, since null is the only value that reaches this
            // branch.
            if (null == response) {
                callback.onFailure(response);
            } else {
                callback.onSuccess(response);
                Log.d(LOG_TAG, "onPostExecute: fetchAsyncServiceCompleted" + response);
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
