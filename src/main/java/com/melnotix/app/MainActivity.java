/*
 * Hosts a Capacitor web app and steers back navigation and main-frame load failures through its
 * WebView. Back presses, from the legacy callback or the API 33+ dispatcher, step back through
 * WebView history or else background the task. Each start installs a client that reloads the local
 * index page when a main-frame request fails.
 */
package com.melnotix.app;

import android.os.Build;
import android.os.Bundle;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.window.OnBackInvokedDispatcher;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher()
                    .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without a bridge, no client is installed.
        if (this.getBridge() == null) {
            return;
        }

        this.getBridge().getWebView().setWebViewClient(new BridgeWebViewClient(this.getBridge()) {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Subresource failures leave the page alone.
                if (request.isForMainFrame()) {
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            // Skipping URLs that already hold /index.html stops a failing index
                            // page from reloading itself in a loop.
                            if (view.getUrl() == null || !view.getUrl().contains("/index.html")) {
                                view.loadUrl("http://localhost/index.html");
                            }
                        }
                    });
                }
            }
        });
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        handleBack();
    }

    private void handleBack() {
        WebView webView = this.getBridge() == null ? null : this.getBridge().getWebView();
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }

        // With no history left, the task moves back instead of the activity finishing.
        moveTaskToBack(true);
    }
}
