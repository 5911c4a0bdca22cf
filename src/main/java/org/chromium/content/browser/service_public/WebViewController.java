/*
 * Creates a WebView for the given activity and, when add_to_activity is true, lays it over the
 * activity's content filling the window; otherwise the view is made but not attached.
 */
package org.chromium.content.browser.service_public;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * A WebView made for the content's activity, laid over its content when asked.
 */
public class WebViewController {
    private static final String TAG = WebViewController.class.getSimpleName();

    private Activity mActivity;
    private WebView mWebView;

    public WebViewController(Activity activity, boolean add_to_activity) {
        mActivity = activity;
        mWebView = new WebView(activity);

        if (add_to_activity) {
            Log.i(TAG, "WebViewController(): add web view over the activity content");
            mActivity.addContentView(mWebView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }
}
