/*
 * Shows a dialog holding its own WebView, with JavaScript enabled, that loads the given url.
 * newInstance stores the app's web view, the url and the callback id in fields, and onCreateDialog
 * and onDismiss read them later. On dismiss, the fragment builds
 * {"method":"openExternalURLCallback","url":…,"status":"closed"} and passes it to
 * NativeBridge.resultForCallback in the app's web view.
 */
package fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows an outside page in a web view of its own, in a dialog. When the dialog is closed, the page
 * in the app's web view is answered under the callback id of its openExternalURLCallback call.
 */
public class ExternalUrlFragment extends DialogFragment {

    private WebView appWebView;
    private String url;
    private int callbackId;

    public static ExternalUrlFragment newInstance(WebView appWebView, String url, int callbackId) {
        ExternalUrlFragment fragment = new ExternalUrlFragment();
        fragment.appWebView = appWebView;
        fragment.url = url;
        fragment.callbackId = callbackId;
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        WebView webView = new WebView(requireContext());
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps any link the user follows inside this view.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        return new AlertDialog.Builder(requireContext())
                .setView(webView)
                .setPositiveButton("Close", null)
                .create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("method", "openExternalURLCallback");
            jsonData.put("url", url);
            jsonData.put("status", "closed");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The JSON text goes in raw, inside single quotes and followed by a space, so the page
        // receives it as a plain string literal. CommonApiHandler instead Gson-encodes its text.
        appWebView.loadUrl("javascript:NativeBridge.resultForCallback( '" + callbackId + "',['" + jsonData + " '])");
    }
}
