/*
 * Robolectric tests for the activity's WebView: its start page comes from a locally served bundle,
 * the back gesture walks WebView history before sending the task to the background, and main-frame
 * load errors redirect to index.html unless that page is already showing. Setup prepares the
 * shadow environment and then builds the activity. The helpers drive the WebView client directly
 * with mocked requests.
 */
package com.melnotix.app;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.*;
import android.window.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private WebView webView;

    @Before
    public void start() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "120.0";
        // The fake WebView package and the back-callback flag must be set before the activity is
        // built, because setup() creates and resumes it.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    @Test
    public void startLoadsBundledPage() throws Exception {
        assertEquals("http://localhost", webView.getUrl());
        // getUrl reports the host without a slash, but the request is checked with the root path.
        assertServed("http://localhost/");
    }

    @Test
    public void backGoesBackInHistoryElseMovesTaskToBack() {
        // The test drives the topmost callback on the window's dispatcher instead of simulating a
        // key event.
        OnBackInvokedCallback back = ((WindowOnBackInvokedDispatcher) activity.getWindow().getDecorView()
                .getViewRootImpl().getOnBackInvokedDispatcher()).getTopCallback();
        shadowOf(webView).pushEntryToHistory("http://localhost/index.html");
        shadowOf(webView).pushEntryToHistory("http://localhost/other.html");
        // With two history entries the first back press must go back once, not leave the screen.
        back.onBackInvoked();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        back.onBackInvoked();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        // Moving the task to the back keeps the activity alive instead of finishing it.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void mainFrameErrorReloadsIndexUnlessThere() throws Exception {
        // A sub-frame error must leave the loaded URL unchanged.
        failLoad("http://localhost/other.html", false);
        assertEquals("http://localhost/other.html", webView.getUrl());
        failLoad("http://localhost/other.html", true);
        assertEquals("http://localhost/index.html", webView.getUrl());
        assertServed("http://localhost/index.html");
        // A URL that differs from index.html only by its fragment still counts as index, so no
        // reload happens.
        failLoad("http://localhost/index.html#top", true);
        assertEquals("http://localhost/index.html#top", webView.getUrl());
    }

    private void failLoad(String url, boolean mainFrame) {
        webView.loadUrl(url);
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request(url, mainFrame),
                mock(WebResourceError.class, RETURNS_MOCKS));
        // Runs any work the error handler posted to the main thread before the URL is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertServed(String url) throws Exception {
        WebResourceResponse served = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request(url, true));
        assertTrue(new String(served.getData().readAllBytes()).contains("<body>Hello</body>"));
    }

    /**
     * Only the URL and the main-frame flag are stubbed, so other getters return Mockito defaults.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        WebResourceRequest request = mock(WebResourceRequest.class);
        when(request.getUrl()).thenReturn(Uri.parse(url));
        when(request.isForMainFrame()).thenReturn(mainFrame);
        return request;
    }
}
