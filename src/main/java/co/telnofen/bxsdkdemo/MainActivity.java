/*
 * Hosts one X5 WebView that loads a start URL taken from the launching intent, or Contants.url
 * when none is given, and reacts to page events. The WebViewClient records the current URL in a
 * field and toggles the spinner, the white cover and the error panel around each load. After every
 * finished page it injects javascript: URLs that hide page elements. The chrome client hands popup
 * windows to other apps, and onKeyDown uses the recorded URL to choose between closing the
 * activity and going back in history. onCreate must bind the views before MyWeb runs, because
 * every callback uses them.
 */
package co.telnofen.bxsdkdemo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.ybq.android.spinkit.SpinKitView;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.ArrayList;

public class MainActivity extends Activity{

    private WebView webView;
    private WebSettings webSettings;
    private WebChromeClient webChromeClient;
    /**
     * Read from the "gotoqq" intent extra; when true, onResume sets the WebView's top and bottom
     * margins to zero.
     */
    private boolean gotoqq = false;
    /**
     * Last URL reported by onPageStarted or onPageFinished. It starts empty, so before any
     * callback no page in onKeyDown's fixed list matches.
     */
    private String url = "";
    /**
     * onPageStarted clears it, onReceivedError sets it and onPageFinished reads it, so only an
     * error during the current load shows the error panel.
     */
    private boolean net_err = false;
    private RelativeLayout net_error;
    private SpinKitView spin_kit;
    private View white;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        String url_top = getIntent().getStringExtra("url");
        if (url_top == null) url_top = Contants.url;
        gotoqq = getIntent().getBooleanExtra("gotoqq", false);

        webView = findViewById(R.id.webview);
        net_error = findViewById(R.id.net_error);
        white = findViewById(R.id.white);
        spin_kit = findViewById(R.id.spin_kit);
        // Runs after all findViewById calls, because the clients installed here use those fields.
        MyWeb(url_top);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(gotoqq){
            // The casts assume the WebView's parent is a RelativeLayout; any other LayoutParams
            // type throws ClassCastException, which is only printed.
            try {
                ((RelativeLayout.LayoutParams) webView.getLayoutParams()).topMargin = 0;
                ((RelativeLayout.LayoutParams) webView.getLayoutParams()).bottomMargin = 0;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Multiplies dp by the display density and adds 0.5 before truncating, which rounds half up;
     * for example 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
     */
    public int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    private void MyWeb(final String url_top) {
        webChromeClient = new WebChromeClient(){
            @Override
            public void onReceivedTitle(WebView view, String title) {
                Log.e("ssssssss",title);
                // A page whose title is exactly this string counts as failed, so the error panel
                // shows even though net_err stays false.
                if("网页无法打开".equals(title)) {
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);
                }
                super.onReceivedTitle(view, title);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                Log.e("ssssssss","onCreateWindow");
                // The new WebView is never added to a layout. It only receives the popup's first
                // navigation, sends it to another app as a BROWSABLE ACTION_VIEW intent and
                // returns true, so it loads nothing itself.
                WebView newWebView = new WebView(view.getContext());
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        try{
                            MainActivity.this.startActivity(intent);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        return true;
                    }
                });
                // The popup reaches newWebView only after it is set on the transport and the
                // message is sent; returning true reports that a window was created.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }
        };
        webView.setWebChromeClient(webChromeClient);

        webSettings = webView.getSettings();
        // Overridden by the later setLoadWithOverviewMode(true) call, so overview mode ends up
        // enabled.
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setSaveFormData(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webView.requestFocus();
        webView.setFocusable(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSavePassword(true);

        webSettings.setGeolocationEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // Together with setJavaScriptCanOpenWindowsAutomatically below, this routes window.open
        // and new-window links to onCreateWindow above.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowFileAccess(false);

        webSettings.setUseWideViewPort(true);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // The constant comes from android.webkit.WebSettings and exists only from Lollipop,
            // hence the SDK_INT check.
            webSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // 自适应屏幕
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webView.getSettings().setUseWideViewPort(true);
        webView.setDrawingCacheEnabled(true);

        MainActivity.this.getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                ArrayList<View> outView = new ArrayList<View>();
                // Runs on every layout change of the decor view. Only the first view whose text
                // contains the given string is hidden, and the search is case-insensitive.
                MainActivity.this.getWindow().getDecorView().findViewsWithText(outView, "QQ浏览器", View.FIND_VIEWS_WITH_TEXT);
                if (outView.size() > 0) {
                    outView.get(0).setVisibility(View.GONE);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                                                              WebResourceRequest request) {
                // The three substrings are matched anywhere in the URL, so a path containing them
                // on any host is answered empty too.
                String requestUrl = request.getUrl().toString();
                // Block these images by answering with an empty response
                if (requestUrl.contains("/wuY/nw_logs.2939651.png")
                        || requestUrl.contains("/download.jpg")
                        || requestUrl.contains("/20190516101428220.jpg")) {
                    return new WebResourceResponse();
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e("ssssssss","shouldOverrideUrlLoading");
                // Every https URL already starts with "http", so both schemes go to loadUrl; only
                // other schemes, such as app links, are sent out as intents.
                if (!url.startsWith("http") && !url.startsWith("https")){
                    try{
                        Log.e("ssssssss","clearHistory");
                        //不是http开头且不是https开头的剪裁url外链
                        //这样的URL一般是应用内的某个页面
                        Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        in.addCategory(Intent.CATEGORY_BROWSABLE);
                        startActivity(in);
                        //对于所有的跳转外链的方式都需要做下面的处理以保证webview能正常返回
                        view.loadUrl(url_top);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                view.clearHistory();
                            }
                        }, 500);
                    }catch (Exception e){
                        // If startActivity throws, the reload and history clear are skipped; true
                        // is still returned, so the WebView never loads the non-http URL.
                        e.printStackTrace();
                    }

                }else{
                    // Loading http(s) URLs here and returning true keeps them inside this WebView
                    // rather than passing them to other apps.
                    view.loadUrl(url);
                }
                return true;
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.e("onPageStarted", url);
                // Kept for onKeyDown, which compares it with the pages on which back closes the
                // activity.
                MainActivity.this.url = url;
                spin_kit.setVisibility(View.VISIBLE);
                net_error.setVisibility(View.GONE);
                // Reset at each start, so an error from an earlier load cannot keep the error
                // panel up for this one.
                net_err = false;
                white.setVisibility(View.VISIBLE);
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e("ssssssss","onReceivedError");
                super.onReceivedError(view, errorCode, description, failingUrl);
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);
                    // onPageFinished reads this flag to keep the error panel shown and attach the
                    // retry click.
                    net_err = true;
                    white.setVisibility(View.INVISIBLE);
            }

            public void onPageFinished(final WebView view, String url) {
                Log.e("onPageFinished", url);
                MainActivity.this.url = url;
                white.setVisibility(View.INVISIBLE);
                super.onPageFinished(view, url);

                // Each script runs as its own javascript: load. If a selector matches nothing,
                // querySelector returns null and that script throws in the page, but the others
                // still run.
                view.loadUrl(hideNodeByJs1());
                view.loadUrl(hideNodeByJs2());
                view.loadUrl(hideNodeByJs3());
                view.loadUrl(hideNodeByJss());

                // The text replacement runs only on URLs containing this prefix.
                if(url.contains("http://www.shop-c.example/article-")){
                    view.loadUrl(getReplaceAllInnerHTML("OldShopName","NewShopName"));
                }

                if(net_err){
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);
                    // Each failed finish sets a new listener, replacing the previous one; a click
                    // reloads the URL captured at that finish.
                    net_error.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            view.loadUrl(url);
                            Log.e("ssssssss","重新记载网页:"+url);
                        }
                    });
                }else {
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.GONE);
                }
            }

        });

        // Loaded last, so the first page already gets the clients and settings above.
        webView.loadUrl(url_top);
    }

    public String hideNodeByJs(){
        return "javascript:(function() { var lis = document.querySelector('.mui-content').getElementsByTagName('ul')[3];lis.style.display=\"none\";})()";
    }

    /**
     * Hides the fifth li (index 4) inside the first element that has both the login and input_li
     * classes.
     */
    public String hideNodeByJss(){
        return "javascript:(function() { var lis = document.querySelector('.login.input_li').getElementsByTagName('li')[4];lis.style.display=\"none\";})()";
    }

    public String hideNodeByJs1(){
        // Uses visibility hidden, so the element keeps its space, unlike the display none used by
        // the other scripts.
        return "javascript:(function() { var temp = document.querySelector('.w_login_logos');temp.style.visibility=\"hidden\";})()";
    }

    public String hideNodeByJs2(){
        // Hides the second li (index 1) of the first .v_nav element.
        return "javascript:(function() { var temp = document.querySelector('.v_nav').getElementsByTagName('li')[1];temp.style.display=\"none\";})()";
    }

    public String hideNodeByJs3(){
        return "javascript:(function() { var temp = document.querySelector('.third-area');temp.style.display=\"none\";})()";
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean returnValue = true;
            // Matching uses exact string equality: on a listed page back closes the activity even
            // if history exists, while any variant such as an extra query parameter falls through
            // to the history branch.
            if(keyCode == KeyEvent.KEYCODE_BACK && (Contants.url.equals(url)||"http://www.shop-a.example/mobile/index.php?r=category".equals(url)||
                    "http://www.shop-a.example/mobile/index.php?r=user".equals(url)||"https://v.shop-b.example/#/personalCenter".equals(url)||
                    "https://v.shop-b.example/#/exchangeBox".equals(url))){
                finish();
            }else if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (webView.canGoBack()) {
                    webView.goBack();
                }else{
                    finish();
                }
            }else {
                // Only non-back keys get default handling; the back key always returns true, so it
                // counts as consumed.
                returnValue = super.onKeyDown(keyCode, event);
            }

        return returnValue;

    }

    public String getReplaceAllInnerHTML(String title,String newTitle){
        // Both values are pasted into a JavaScript string literal, so they must not contain double
        // quotes or backslashes. title is also read as a regular expression with the g flag, so
        // every match is replaced and "a.b" would also match "axb".
        return "javascript:(function() { var nodeTemp = document.body;nodeTemp.innerHTML = nodeTemp.innerHTML.replace(new RegExp(\""+title+"\",\"gm\"),\""+newTitle+"\");})()";
    }
}
