/*
 * Runnable that passes a stored render process client, web view and render process to one of two
 * static WebViewRenderProcessClientAdapter methods: b when kind is 0 and a for any other kind.
 */
package unnamed;

import android.webkit.WebView;

import androidx.webkit.WebViewRenderProcess;
import androidx.webkit.WebViewRenderProcessClient;
import androidx.webkit.internal.WebViewRenderProcessClientAdapter;
import androidx.webkit.internal.WebViewRenderProcessImpl;

public final class WebViewRenderProcessTask implements Runnable {
    public final int kind;
    public final WebViewRenderProcessClient client;
    public final WebViewRenderProcess renderProcess;
    public final WebView view;

    /**
     * The constructor accepts the WebViewRenderProcessImpl type but stores the object as the
     * WebViewRenderProcess interface, which is all that run needs.
     */
    public WebViewRenderProcessTask(WebViewRenderProcessClient renderProcessClient, WebView webView, WebViewRenderProcessImpl webViewRenderProcessImpl, int i) {
        this.kind = i;
        this.client = renderProcessClient;
        this.view = webView;
        this.renderProcess = webViewRenderProcessImpl;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // All fields are copied to locals first, so both branches pass the same three values in
        // the same order.
        int i = this.kind;
        WebViewRenderProcess webViewRenderProcess = this.renderProcess;
        WebView webView = this.view;
        WebViewRenderProcessClient renderProcessClient = this.client;
        switch (i) {
            case 0:
                WebViewRenderProcessClientAdapter.b(renderProcessClient, webView, webViewRenderProcess);
                return;
            default:
                WebViewRenderProcessClientAdapter.a(renderProcessClient, webView, webViewRenderProcess);
                return;
        }
    }
}
