/*
 * Exposes an object to page JavaScript that hands URLs to the game's WebView client and reports
 * whether the client handled them.
 */
package com.pelnedor.android.immortalis;

import android.webkit.JavascriptInterface;

import com.pelnedor.android.util.LogUtil;

public class JavascriptGateway {

    protected GameWebViewClient webViewClient;

    public JavascriptGateway(GameWebViewClient webViewClient) {
        super();
        this.webViewClient = webViewClient;
    }

    @JavascriptInterface
    @Override
    public String toString() {
        return "JavascriptGateway";
    }

    /**
     * Calls processURL with no view, only the URL; any exception thrown there is caught, so the
     * script sees false instead.
     */
    @JavascriptInterface
    public boolean proxy(String url) {
        LogUtil.d(this, "proxy: " + url);
        boolean result = false;
        try {
            result = webViewClient.processURL(null, url);
        } catch (Exception e) {
            // swallow
        }
        return result;
    }
}
