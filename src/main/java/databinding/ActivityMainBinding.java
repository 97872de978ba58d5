/*
 * Inflates activity_main with no parent and keeps both its root and the view with id webView. The
 * activity can then set the root as its content and reach the web view without a lookup.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.belvimex.ebookreader.R;

/**
 * View binding for res/layout/activity_main.xml.
 */
public final class ActivityMainBinding {

    private final View rootView;

    public final WebView webView;

    private ActivityMainBinding(View rootView, WebView webView) {
        this.rootView = rootView;
        this.webView = webView;
    }

    public View getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.activity_main, null, false);
        // findViewById returns null when the layout has no view with this id, and in that case
        // webView is null.
        return new ActivityMainBinding(root, root.findViewById(R.id.webView));
    }
}
