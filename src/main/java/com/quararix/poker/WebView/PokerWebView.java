/*
 * A WebView that reports page loads, link clicks, window closes and snapshots to native code
 * through JavaToCppCalls, keyed by the Integer in the view's tag. Any navigation other than an
 * http(s) redirect is not performed; it is forwarded as a link click, and page scripts can send
 * commands the same way through the PokerInterface object. In banner mode the loaded page's HTML
 * is copied back through PokerInterface.showHTML, and a touch opens the first single-quoted href
 * in another app. A global layout listener detects the soft keyboard from changes in visible
 * window height, shrinks the view to fit and later restores it. Snapshots use the clip rect
 * recorded in onDraw, try PixelCopy first and fall back to a canvas draw.
 */
package com.quararix.poker.WebView;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.quararix.poker.FileChooser;
import com.quararix.poker.JavaToCppCalls;
import com.quararix.poker.MainActivity;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.qtproject.qt.android.bindings.QtActivity;

public class PokerWebView extends WebView implements IPokerView
{

    private static final String TAG = "PokerView";

    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Time the current relayout burst began; the timer stops requesting layouts once 1000 ms have
     * passed since then.
     */
    private long m_relayoutStartDate;

    private final PokerJavaScriptInterface m_webInterface;

    private final QtActivity m_activity;

    private boolean m_isBanner;
    private String m_requestedUrl;
    private String m_html;
    /**
     * Layout height saved before a keyboard shrink; 0 means nothing is saved, so onKeyboardHidden
     * has nothing to restore.
     */
    private int m_viewActualHeight;
    /**
     * Timer that drives the relayout burst; onKeyboardShown cancels any earlier one before
     * creating a new one, so at most one runs.
     */
    private Timer m_relayoutTimer;
    /**
     * Clip bounds from the last onDraw call; both snapshot paths depend on them, and an empty rect
     * means no area has been drawn yet.
     */
    private final Rect m_contentSize;
    /**
     * Top display cutout inset from the latest window insets, subtracted from the visible height
     * when the keyboard is shown.
     */
    private int m_topCutoutInset = 0;

    private final String m_snapshotDir;
    private final String m_snapshotPrefix;

    public PokerWebView(@NonNull Context context, QtActivity activity,
                        @NonNull String snapshotDir, @NonNull String snapshotPrefix) {
        super(context);
        m_activity = activity;
        m_isBanner = false;
        m_requestedUrl = "";
        m_html = "";
        m_viewActualHeight = 0;

        m_contentSize = new Rect();

        m_snapshotDir = snapshotDir;
        m_snapshotPrefix = snapshotPrefix;

        setVerticalScrollBarEnabled(true);
        setHorizontalScrollBarEnabled(true);
        setScrollbarFadingEnabled(false);
        setFocusable(true);

        // Pages may read file and content URLs, but scripts loaded from file URLs get no access to
        // other files or other origins.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings().setAllowContentAccess(true);
        getSettings().setAllowFileAccess(true);
        getSettings().setAllowFileAccessFromFileURLs(false);
        getSettings().setAllowUniversalAccessFromFileURLs(false);
        getSettings().setLoadsImagesAutomatically(true);
        getSettings().setDomStorageEnabled(true);

        setBackgroundColor(Color.argb(1, 0, 0, 0));

        m_webInterface = new PokerJavaScriptInterface(this);
        // Exposed to page scripts as window.PokerInterface; the banner scripts below call its
        // showHTML method.
        addJavascriptInterface(m_webInterface, "PokerInterface");
        // getWebView returns this view, so third-party cookies are accepted for it.
        CookieManager.getInstance().setAcceptThirdPartyCookies(m_webInterface.getWebView(), true);

        setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {

                Log.d(TAG, "progress: " + progress);

                // At full progress a banner page's HTML is copied into m_html, and the first
                // iframe is sized from this view's layout params: -1, MATCH_PARENT, becomes '100%'
                // and any other value becomes pixels, so a height of 250 gives '250px'.
                if(progress == 100 && m_isBanner) {
                    view.loadUrl("javascript:window.PokerInterface.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                    view.loadUrl("javascript:(function() { var iframe = document.getElementsByTagName('iframe')[0]; var size = function(v) { return v == -1 ? '100%' : v + 'px'; }; if(iframe && iframe.nodeType) { iframe.style.height = size(" + view.getLayoutParams().height + "); iframe.style.width = size(" + view.getLayoutParams().width + "); }})()");
                }

                super.onProgressChanged(view, progress);
            }

            @Override
            public void onCloseWindow(WebView window) {

                Log.d(TAG, "close web view");
                // window is the WebView being closed. This class never sets a tag, and like every
                // callback below this one casts the tag to Integer.
                JavaToCppCalls.webViewWindowCloseRequested((Integer) window.getTag());

                super.onCloseWindow(window);
            }

            @Override
            public boolean onShowFileChooser(final WebView webView,
                    final ValueCallback<Uri[]> filePathCallback, final FileChooserParams fileChooserParams) {
                // Only a MainActivity can host the chooser; for any other activity the default
                // WebChromeClient handling applies.
                if (m_activity instanceof MainActivity) {
                    MainActivity pokerActivity = (MainActivity) m_activity;

                    FileChooser fileChooser = new FileChooser(pokerActivity, filePathCallback);
                    pokerActivity.setFileChooser(fileChooser);

                    // Null params fall back to no accept types and single-file MODE_OPEN; only
                    // MODE_OPEN_MULTIPLE allows multiple selection.
                    String[] acceptTypes = fileChooserParams != null ? fileChooserParams.getAcceptTypes() : new String[0];
                    int fileChooserMode = fileChooserParams != null ? fileChooserParams.getMode() : FileChooserParams.MODE_OPEN;
                    boolean isMultiple = fileChooserMode == FileChooserParams.MODE_OPEN_MULTIPLE;
                    boolean isImageCapture = fileChooserParams != null && fileChooserParams.isCaptureEnabled();

                    String host = null;
                    String documentUrl = webView.getUrl();
                    if (documentUrl != null) {
                        Uri documentUri = Uri.parse(documentUrl);
                        host = documentUri.getHost();
                    }

                    JavaToCppCalls.logInfo(TAG, String.format(
                            "file chooser requested: host %s, accept types %s, mode %d, capture %b",
                            host, Arrays.toString(acceptTypes), fileChooserMode, isImageCapture));

                    pokerActivity.getFileChooser().launch(acceptTypes, isMultiple);

                    // Returning true commits this code to answering filePathCallback later; the
                    // FileChooser was given the callback for that.
                    return true;
                } else {
                    return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
                }
            }
        });

        setWebViewClient(new WebViewClient()
        {
            public void onPageFinished(WebView view, String url) {

                // Copies the banner HTML again when the page finishes, in addition to the
                // full-progress copy in onProgressChanged.
                if(m_isBanner) {
                    view.loadUrl("javascript:window.PokerInterface.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                }

                // Reports success for every finished page, banner or not.
                JavaToCppCalls.webViewLoadingFinished((Integer) view.getTag(), true);

                super.onPageFinished(view, url);
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                Log.d(TAG, "start loading url: "+ url);

                JavaToCppCalls.webViewLoadingStarted((Integer) view.getTag());

                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                Log.d(TAG, "receive error");

                // This older error callback reports the load as failed with false.
                JavaToCppCalls.webViewLoadingFinished((Integer) view.getTag(), false);

                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

                Log.d(TAG, "receive ssl error");

                // Reported as a failed load before the handler is passed on to super.
                JavaToCppCalls.webViewLoadingFinished((Integer) view.getTag(), false);

                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
            {
                JavaToCppCalls.logInfo(TAG, String.format(
                    "auth requested for host %s", host));

                try {
                    final PokerWebView webView = (PokerWebView)view;
                    // The native onReceivedHttpAuthRequest supplies the credentials. The request
                    // proceeds only with non-null, valid credentials and is cancelled on null, an
                    // empty field or any exception.
                    final Credentials credentials = webView.onReceivedHttpAuthRequest(host, realm);

                    if (credentials != null && credentials.isValid()) {
                        handler.proceed(credentials.username, credentials.password);
                    }
                    else {
                        handler.cancel();
                    }
                } catch (Exception ex) {
                    handler.cancel();
                }

                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)  {

                // Example: a server redirect to https loads in place (false). A tap on an https
                // link, or any non-http scheme, goes to the String overload, which reports it and
                // blocks the navigation.
                String scheme = request.getUrl().getScheme();
                boolean redirectRequest = request.isRedirect() &&
                    ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme));

                if (redirectRequest) {
                    JavaToCppCalls.logInfo(TAG, String.format(
                        "follow redirect to host %s", request.getUrl().getHost()));

                    return false;
                }

                String url = request.getUrl().toString();
                return shouldOverrideUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every URL that reaches this method, from either overload, is sent to native code
                // as a link click and is never loaded by the WebView.
                JavaToCppCalls.webViewLinkClicked((Integer) view.getTag(), url);

                return true;
            }
        });
        final ViewTreeObserver viewTreeObserver = getViewTreeObserver();

        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            // The rect is reused on each call; a last height of 0 marks the first layout, which
            // only records a baseline.
            private final Rect windowVisibleDisplayFrame = new Rect();
            private int lastVisibleDecorViewHeight;

            @Override
            public void onGlobalLayout() {
                getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);
                final int visibleDecorViewHeight = windowVisibleDisplayFrame.height();

                if (lastVisibleDecorViewHeight != 0) {

                    final int decorViewHeight = m_activity.getWindow().getDecorView().getHeight();
                    // Changes under 15% of the decor height are ignored. Example: a 2000 px decor
                    // gives a threshold of 300, so the visible height going from 2000 to 1200
                    // (difference 800) counts as the keyboard shown, and going back to 2000
                    // (difference -800) as hidden.
                    final int deltaThreshold = (int) (decorViewHeight * 0.15);
                    final int heightDifference = lastVisibleDecorViewHeight - visibleDecorViewHeight;

                    if (heightDifference > deltaThreshold) {

                        // decreasing visibility

                        onKeyboardShown();

                    } else if ((-heightDifference) > deltaThreshold) {

                        // increasing visibility

                        onKeyboardHidden();

                    }
                }
                // Updated on every layout, so each comparison is against the previous layout, not
                // a fixed baseline.
                lastVisibleDecorViewHeight = visibleDecorViewHeight;
            }
        });

        // Records the top cutout inset and returns the insets unchanged, so they are not consumed.
        ViewCompat.setOnApplyWindowInsetsListener(this, new androidx.core.view.OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View view, @NonNull WindowInsetsCompat windowInsets) {
                Insets cutoutInsets = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());
                m_topCutoutInset = cutoutInsets.top;
                return windowInsets;
            }
        });

        requestLayout();
    }

    protected void onKeyboardShown() {

        // The layout changes run on the UI thread, and an invisible view is left as it is.
        m_activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run() {

                if (getVisibility() != View.VISIBLE) {
                    return;
                }

                Rect visibleFrame = new Rect();

                // Get the area visible to the app (excluding system bars)
                getWindowVisibleDisplayFrame(visibleFrame);

                // Example: a 1200 px visible frame with an 80 px top cutout gives a maxHeight of
                // 1120.
                final int maxHeight = visibleFrame.height() - m_topCutoutInset;

                // Only a fixed pixel height above maxHeight shrinks the view; MATCH_PARENT (-1)
                // and WRAP_CONTENT (-2) compare lower and are left alone.
                if (getLayoutParams().height > maxHeight) {

                    // reduce height of the webview
                    m_viewActualHeight = getLayoutParams().height;

                    // Editing the params in place takes effect only at the next layout, which the
                    // timer below requests.
                    getLayoutParams().height = maxHeight;

                    if (m_relayoutTimer != null) {
                        m_relayoutTimer.cancel();
                        m_relayoutTimer.purge();
                        m_relayoutTimer = null;
                    }

                    // make requests for reflow once again
                    m_relayoutStartDate = System.currentTimeMillis();

                    // Fires at once and then every 33 ms. Each tick posts requestLayout to the UI
                    // thread until 1000 ms have passed since m_relayoutStartDate, so about 30
                    // layouts are requested before the timer cancels itself.
                    m_relayoutTimer = new Timer();

                    m_relayoutTimer.schedule(new TimerTask() {

                            @Override
                            public void run() {

                                m_activity.runOnUiThread(()-> {

                                    // check that 1 seconds is passed
                                    if (System.currentTimeMillis() - m_relayoutStartDate >= 1000)
                                    {
                                        if (m_relayoutTimer != null)
                                            m_relayoutTimer.cancel();

                                        return;
                                    }

                                    requestLayout();
                                });
                            }
                        }, 0, 33);
                }

                // Set on every detected show, whether the view shrank or not: the window pans to
                // the focused field instead of resizing.
                m_activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }
        });
    }

    protected void onKeyboardHidden() {

        // An invisible view keeps its reduced height and any running timer.
        if (getVisibility() != View.VISIBLE) {
            Log.d("WEBVIEW", "id " + getTag() + " is invisible");
            return;
        }

        // The saved height is restored once; a later hide without a new shrink keeps the height.
        if (m_viewActualHeight > 0) {
            getLayoutParams().height = m_viewActualHeight;
            m_viewActualHeight = 0;
            requestLayout();
        }
        else {
            Log.d("WEBVIEW", "id "+ getTag() + " height is null");
        }

        // Stops any relayout burst still running from the last show.
        if (m_relayoutTimer != null) {
            m_relayoutTimer.cancel();
            m_relayoutTimer.purge();
            m_relayoutTimer = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Banner touches never reach the WebView: the first single-quoted href in the copied HTML
        // is opened with ACTION_VIEW, and false is returned either way.
        if(m_isBanner && !m_html.isEmpty()) {

            String href = "";
            Pattern pattern = Pattern.compile("href='([^']*)'");
            Matcher matcher = pattern.matcher(m_html);

            // Example: <a href='x'> matches href='x', and removing href= and the quotes leaves x.
            // A double-quoted href does not match, so href stays empty and nothing is launched.
            if (matcher.find()) {
                href =  matcher.group(0);
                href = href.replace("href=", "");
                href = href.replaceAll("'", "");
            }

            if(!href.isEmpty()) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(href));
                try {
                    m_activity.startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                    Log.d(TAG, "no app opens " + href);
                }
            }

            return false;
        }

        return super.onTouchEvent(event);
    }

    public void setIsBanner(boolean isBanner) {
        m_isBanner = isBanner;
    }

    @Override
    public void loadUrl(String url) {
        m_requestedUrl = url;

        super.loadUrl(url);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // get clip rect before drawing
        canvas.getClipBounds(m_contentSize);

        // call onDraw only if content rect is not empty
        if(m_contentSize.width() > 0 && m_contentSize.height() > 0)
            super.onDraw(canvas);
    }

    /**
     * Delivers the snapshot through JavaToCppCalls.webViewSnapshotCreated and returns null on
     * every path, so callers must take the bitmap from that call. With no area drawn it reports
     * null at once; PixelCopy reports later; the canvas path reports at once.
     */
    public Bitmap makeScreenShot() {

        if(!(m_contentSize.width() > 0 && m_contentSize.height() > 0)) {
            JavaToCppCalls.webViewSnapshotCreated((Integer)getTag(), null);
            return null;
        }

        if (makeScreenshotViaPixelApi()) {
            // makeScreenshotViaPixelApi reports the snapshot from the PixelCopy callback
            return null;
        } else {
            Bitmap bitmap = makeScreenShotViaCanvas();
            JavaToCppCalls.webViewSnapshotCreated((Integer)getTag(), bitmap);
            return null;
        }
    }

    /**
     * Draws through WebView's own onDraw, bypassing this class's empty-clip check, into a bitmap
     * the size of the last clip bounds. Those bounds must be non-empty, or createBitmap throws.
     */
    public Bitmap makeScreenShotViaCanvas() {
        Bitmap bitmap = Bitmap.createBitmap(m_contentSize.width(), m_contentSize.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.setBitmap(bitmap);
        super.onDraw(canvas);

        return bitmap;
    }

    /**
     * Returns true once a PixelCopy request is queued, with the result arriving later. It returns
     * false, so the caller falls back, for a missing window, a zero size or a rejected request.
     */
    public boolean makeScreenshotViaPixelApi() {
        int width = getWidth();
        int height = getHeight();

        Window window = m_activity.getWindow();

        if (window == null) {
            return false;
        }

        if (!(width > 0 && height > 0)) {
            Log.w("PokerWebView", "Skip PixelCopy screenshot because view size is invalid: " + width + "x" + height);
            return false;
        }

        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // The copy region is the view's position in window coordinates. Example: a 1080x600 view
        // at (0, 120) copies Rect(0, 120, 1080, 720).
        int[] viewLocation = new int[2];
        getLocationInWindow(viewLocation);
        Rect snapshotRegion = new Rect(
                viewLocation[0],
                viewLocation[1],
                viewLocation[0] + width,
                viewLocation[1] + height
        );

        try {
            // The listener runs on a Handler bound to the calling thread's Looper, so the calling
            // thread must have one. Any result other than SUCCESS reports null.
            PixelCopy.request(
                window,
                snapshotRegion,
                bitmap,
                (copyResult) -> {
                    if (copyResult == PixelCopy.SUCCESS) {
                        JavaToCppCalls.webViewSnapshotCreated((Integer)getTag(), bitmap);
                    } else {
                        JavaToCppCalls.webViewSnapshotCreated((Integer)getTag(), null);
                    }
                },
                new Handler()
            );
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Native method queried for HTTP auth credentials; the WebViewClient treats a null or invalid
     * result as a refusal.
     */
    public native Credentials onReceivedHttpAuthRequest(String host, String realm);

    /**
     * An inner class, so showHTML can write the outer view's m_html; its annotated public methods
     * can be called from page scripts.
     */
    class PokerJavaScriptInterface {

        private final WebView m_WebView;

        public WebView getWebView() {
            return m_WebView;
        }

        public PokerJavaScriptInterface(WebView webView) {
            m_WebView = webView;
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void showHTML(String html) {
            m_html = html;
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void sendPokerCommand(String command) {

            // Commands from the page go through the same native call as clicked links, tagged with
            // this view's id.
            JavaToCppCalls.webViewLinkClicked((Integer)m_WebView.getTag(), command);
        }
    }
}
