/*
 * Robolectric tests that launch MainActivity with the app's real launch intent, then reach under
 * the wrapper web view to the system WebView and call its WebViewClient and WebChromeClient
 * callbacks directly. Each test then checks which overlay views show, which URLs are loaded and
 * which intents are started. Every test calls start first, which rebuilds the activity and
 * refreshes the shared fields activity, web, client and chrome that the helpers read. The
 * LoadedUrls shadow is active only in the one test that configures it, and records each loadUrl in
 * a static list that the test clears itself.
 */
package co.telnofen.bxsdkdemo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * An ordinary http page: it is not among the root pages that make back finish the activity,
     * and its scheme keeps links inside the web view.
     */
    private static final String PAGE = "http://page.test/item";
    /**
     * These fields are all set by start and replaced on every call, so no helper may run before
     * start.
     */
    private MainActivity activity;
    private WebView web;
    private WebViewClient client;
    private WebChromeClient chrome;

    /** Records every URL that a system web view loads. */
    @Implements(WebView.class)
    public static class LoadedUrls extends ShadowWebView {
        /**
         * Static, so the test can read it without a shadow instance; it outlives a single load, so
         * the test clears it before each check.
         */
        static final List<String> urls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            urls.add(url);
            // Delegating keeps ShadowWebView's own record, so getLastLoadedUrl still works under
            // this shadow.
            super.loadUrl(url);
        }
    }

    private Intent launch() {
        Context context = RuntimeEnvironment.getApplication();
        // Resolves the launcher activity as a home screen would; putExtra returns the same intent,
        // so callers can chain extras onto it.
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    private void start(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The cast relies on getView giving the system WebView, which is the object Robolectric
        // shadows and whose clients the tests call.
        web = (WebView) ((com.tencent.smtt.sdk.WebView) activity.findViewById(R.id.webview)).getView();
        // Read after setup, so these are the clients MainActivity installed during creation.
        client = shadowOf(web).getWebViewClient();
        chrome = shadowOf(web).getWebChromeClient();
    }

    private boolean shows(int id) {
        // Checks only the view's own flag, not its parents.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void assertOpenedOutside(String url) {
        // Consumes the next started intent; if none was started it is null, and getAction fails
        // the test with a NullPointerException.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(Uri.parse(url), intent.getData());
    }

    private WebResourceResponse intercept(String url) {
        return client.shouldInterceptRequest(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            // Marks this as a subresource request, as for an image on a page, sent as a GET with
            // no headers.
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    @Test
    public void startOpensTheShopOrTheGivenUrl() {
        start(launch());
        assertEquals(Contants.url, shadowOf(web).getLastLoadedUrl());
        // A "url" extra overrides the default Contants.url.
        start(launch().putExtra("url", PAGE));
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pageStartShowsSpinnerAndCoverAndFinishHidesThem() {
        start(launch());
        // An earlier error is raised first, so the next assertion proves that starting a new page
        // hides the error panel.
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", Contants.url);
        client.onPageStarted(web, PAGE, null);
        assertTrue(shows(R.id.spin_kit) && shows(R.id.white) && !shows(R.id.net_error));
        client.onPageFinished(web, PAGE);
        assertFalse(shows(R.id.spin_kit) || shows(R.id.white) || shows(R.id.net_error));
    }

    @Test
    public void errorShowsPanelAndTapReloadsFailedUrl() {
        start(launch());
        client.onPageStarted(web, PAGE, null);
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", PAGE);
        assertTrue(shows(R.id.net_error) && !shows(R.id.spin_kit) && !shows(R.id.white));
        // Finishing after an error leaves the panel up, so onPageFinished does not clear the error
        // state.
        client.onPageFinished(web, PAGE);
        assertTrue(shows(R.id.net_error));
        // A later navigation does not change the retry target: the tap below still reloads PAGE,
        // the URL that failed.
        client.shouldOverrideUrlLoading(web, "http://other.test/");
        activity.findViewById(R.id.net_error).performClick();
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());

        client.onPageStarted(web, PAGE, null);
        // The restart above hid the panel; this error-page title shows it again and keeps the
        // spinner hidden.
        chrome.onReceivedTitle(web, "网页无法打开");
        assertTrue(shows(R.id.net_error) && !shows(R.id.spin_kit));
    }

    @Test
    @Config(shadows = LoadedUrls.class)
    public void finishedPagesGetHideScriptsAndShopCArticlesTheNewName() {
        start(launch());
        List<String> hide = Arrays.asList(activity.hideNodeByJs1(), activity.hideNodeByJs2(),
                activity.hideNodeByJs3(), activity.hideNodeByJss());
        // Cleared after start, so the initial page load is not counted.
        LoadedUrls.urls.clear();
        // Any finished page gets the four hide scripts, in the order 1, 2, 3, ss.
        client.onPageFinished(web, "http://www.shop-c.example/index.html");
        assertEquals(hide, LoadedUrls.urls);

        LoadedUrls.urls.clear();
        client.onPageFinished(web, "http://www.shop-c.example/article-12.html");
        List<String> all = new ArrayList<>(hide);
        // Only an article page on shop-c also gets a fifth load that replaces the old shop name
        // with the new one.
        all.add(activity.getReplaceAllInnerHTML("OldShopName", "NewShopName"));
        assertEquals(all, LoadedUrls.urls);
        // The fifth load is a javascript: URL whose regex uses the flags "gm", so it replaces
        // every match across all lines.
        assertTrue(LoadedUrls.urls.get(4).startsWith("javascript:")
                && LoadedUrls.urls.get(4).contains("\"OldShopName\",\"gm\"),\"NewShopName\""));
    }

    @Test
    public void webLinksStayInsideAndOtherSchemesGoOutside() {
        start(launch().putExtra("url", PAGE));
        // http and https links return true and are loaded in this same view, with no intent
        // started.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://page.test/next"));
        assertEquals("https://page.test/next", shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Any other scheme is sent out as a browsable VIEW intent, and the page stays on PAGE.
        assertTrue(client.shouldOverrideUrlLoading(web, "weixin://dl/business"));
        assertOpenedOutside("weixin://dl/business");
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        // clearHistory is posted with a 500 ms delay: it has not run at 499 ms and has run once 1
        // ms more passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertFalse(shadowOf(web).wasClearHistoryCalled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(shadowOf(web).wasClearHistoryCalled());
    }

    @Test
    public void blockedImagesGetAnEmptyResponse() {
        start(launch());
        // Each blocked path gets a non-null response with no data, so nothing is drawn in place of
        // the image.
        for (String path : new String[] {"/wuY/nw_logs.2939651.png", "/download.jpg", "/20190516101428220.jpg"}) {
            WebResourceResponse response = intercept("http://img.test" + path);
            assertNotNull(path, response);
            assertNull(response.getData());
        }
        // Null lets the web view fetch the image normally.
        assertNull(intercept("http://img.test/logo.png"));
    }

    @Test
    public void newWindowsOpenTheirLinksOutside() {
        start(launch());
        // WebViewTransport is an inner class of WebView, so it is created through an instance.
        WebView.WebViewTransport transport = web.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(chrome.onCreateWindow(web, false, true, message));
        // Runs whatever the activity posted, so the transport holds the new window afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        WebView window = transport.getWebView();
        // In a new window even an http link goes outside instead of loading there.
        assertTrue(shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, PAGE));
        assertOpenedOutside(PAGE);

        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, "noapp://x"));
    }

    @Test
    public void backClosesRootPagesAndGoesBackElsewhere() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        for (String root : new String[] {Contants.url, "http://www.shop-a.example/mobile/index.php?r=category",
                "http://www.shop-a.example/mobile/index.php?r=user", "https://v.shop-b.example/#/personalCenter",
                "https://v.shop-b.example/#/exchangeBox"}) {
            start(launch());
            // History is still available here, so finishing comes from the root URL and not from
            // an empty history.
            shadowOf(web).setCanGoBack(true);
            client.onPageFinished(web, root);
            assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
            assertTrue(root, activity.isFinishing());
        }
        start(launch());
        // A non-root page with history goes back exactly once and stays open.
        client.onPageFinished(web, PAGE);
        shadowOf(web).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // Keys other than back return false and change nothing.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertFalse(activity.isFinishing());
        // With no history left, back finishes even on a non-root page.
        shadowOf(web).setCanGoBack(false);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gotoqqClearsTheWebViewMargins() {
        start(launch());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activity.findViewById(R.id.webview).getLayoutParams();
        // Default launch has positive top and bottom margins; the gotoqq extra sets both to 0.
        assertTrue(params.topMargin > 0 && params.bottomMargin > 0);
        start(launch().putExtra("gotoqq", true));
        params = (RelativeLayout.LayoutParams) activity.findViewById(R.id.webview).getLayoutParams();
        assertEquals(0, params.topMargin);
        assertEquals(0, params.bottomMargin);
    }

    @Test
    public void qqBrowserLabelIsHiddenAfterLayout() {
        start(launch());
        // Added after setup, so only a check that runs on a later layout can find it by its text.
        TextView label = new TextView(activity);
        label.setText("QQ浏览器");
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(label);
        View decor = activity.getWindow().getDecorView();
        // Widening by one pixel gives the decor view new bounds, forcing a real layout pass; the
        // label is hidden only after that pass.
        decor.layout(0, 0, decor.getWidth() + 1, decor.getHeight());
        assertEquals(View.GONE, label.getVisibility());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void dip2pxScalesByDensity() {
        start(launch());
        // xhdpi density is 2.0, so 10 dp gives 20; 1.3 dp gives 2.6, which comes out as 3, so the
        // value is rounded, not truncated.
        assertEquals(20, activity.dip2px(10));
        assertEquals(3, activity.dip2px(1.3f));
    }
}
