/*
 * Places a PokerWebView in the activity's content FrameLayout at a given position and size, and
 * forwards calls from any thread to it on the UI thread. Most methods use runOnUiThreadAndWait,
 * which blocks a caller off the main thread on a latch for at most MAX_DELAY_MS, while on the main
 * thread the work runs inline. The constructor creates m_webView, which every other method then
 * uses. Async JavaScript, snapshot and focus requests are posted without waiting.
 */
package com.quararix.poker.WebView;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.quararix.poker.JavaToCppCalls;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.qtproject.qt.android.bindings.QtActivity;

class PokerWebViewController {

    protected String TAG = "PokerWebViewController";
    protected final int MAX_DELAY_MS = 1000;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    protected QtActivity m_activity;
    protected PokerWebView m_webView;

    protected boolean isMainThread() {
        return Thread.currentThread() == mainHandler.getLooper().getThread();
    }

    // Runs on the UI thread and waits up to MAX_DELAY_MS for completion
    protected void runOnUiThreadAndWait(final Runnable r) {
        if (!isMainThread()) {
            CountDownLatch latch = new CountDownLatch(1);
            m_activity.runOnUiThread(() -> {
                r.run();
                latch.countDown();
            });
            try {
                // await returns once the latch reaches zero or MAX_DELAY_MS passes, whichever
                // comes first, and its boolean result is not checked.
                latch.await(MAX_DELAY_MS, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Already on the main thread, so r runs at once with no latch.
            r.run();
        }
    }
    protected void runOnUiThread(final Runnable r) {
        m_activity.runOnUiThread(() -> {
            r.run();
        });
    }

    public PokerWebView getWebView() {
        return m_webView;
    }

    public PokerWebViewController(QtActivity activity,
                                  int id,
                                  int x,
                                  int y,
                                  int width,
                                  int height) {

        m_activity = activity;
        runOnUiThreadAndWait(() -> {
            // The snapshot directory and file prefix come from static values in JavaToCppCalls.
            m_webView = new PokerWebView(activity, activity, JavaToCppCalls.PokerViewsSnapshotsDir, JavaToCppCalls.WebViewSnapshotFilePrefix);
            // The caller's id is stored as the view tag.
            m_webView.setTag(id);
            FrameLayout layout = m_activity
                    .findViewById(android.R.id.content);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            // Inside the content FrameLayout, the margins put the view's top-left corner at (x,
            // y), with width and height in pixels.
            params.leftMargin = x;
            params.topMargin = y;
            layout.addView(m_webView, params);
        });
    }


    public void loadUrl(String url) {
        runOnUiThreadAndWait(() -> m_webView.loadUrl(url));
    }

    public String getUrl() {
        String []url = new String[1];
        // A one-element array lets the lambda write the result, since captured locals must be
        // effectively final; the element stays null if the runnable has not run when the wait
        // ends.
        runOnUiThreadAndWait(() -> url[0] = m_webView.getUrl());
        return url[0];
    }

    public void loadHtmlText(String data, String baseUrl) {
        runOnUiThreadAndWait(() -> m_webView.loadDataWithBaseURL(baseUrl, data,
                "text/html", "UTF-8", null));
    }

    public void destroy() {
        runOnUiThreadAndWait(() -> {
            // With no view created, destroy does nothing.
            if (m_webView == null) {
                return;
            }
            // The view is detached from its parent before it is destroyed.
            ViewGroup vg = (ViewGroup) (m_webView.getParent());
            if (vg != null) {
                vg.removeView(m_webView);
            }
            m_webView.removeAllViews();
            m_webView.destroy();
        });
    }

    public void setVisibility(boolean visible) {
        runOnUiThreadAndWait(() -> {
            // GONE rather than INVISIBLE, so a hidden view takes no layout space.
            m_webView.setVisibility(visible ? View.VISIBLE : View.GONE);
        });
    }

    public void setGeometry(int x, int y, int w, int h) {
        runOnUiThreadAndWait(() -> {
            // The cast holds because the constructor added the view to a FrameLayout with
            // FrameLayout.LayoutParams.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) m_webView.getLayoutParams();
            lp.leftMargin = x;
            lp.topMargin = y;
            lp.width = w;
            lp.height = h;
            m_webView.setLayoutParams(lp);
        });
    }

    public void runJavaScript(String script, boolean async) {
        // Async posts the script and returns at once, while sync waits up to MAX_DELAY_MS; in both
        // cases the result callback is null, so the script's value is dropped.
        if (async) {
            runOnUiThread(() -> m_webView.evaluateJavascript(script, null));
        } else {
            runOnUiThreadAndWait(() -> m_webView.evaluateJavascript(script, null));
        }

    }

    private void createSnapshot() {
        runOnUiThread(() -> m_webView.makeScreenShot());
    }

    public void requestFocus() {
        runOnUiThread(() -> m_webView.requestFocus());
    }
}
