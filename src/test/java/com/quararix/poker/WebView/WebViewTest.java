/*
 * Robolectric tests of the poker client's embedded web view. setUp builds a PokerWebViewController
 * with view id 5 before each test. The tests drive it through its own methods and through the
 * WebViewClient, WebChromeClient and JavaScript interface that Robolectric's ShadowWebView holds.
 * They then read back what reached the native client from NativeCalls. Other tests cover HTTP
 * auth, banner touches, snapshots, keyboard resizing, the file chooser round trip through
 * MainActivity.onActivityResult, the proxy manager and a file lock. The expected call lists and
 * counts hold only while NativeCalls contains just the current test's calls.
 */
package com.quararix.poker.WebView;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;

import com.quararix.poker.FileChooser;
import com.quararix.poker.MainActivity;
import com.quararix.poker.NativeClient;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import nativeclient.NativeCalls;
import nativeclient.ShadowPokerWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import webviewprovider.ShadowProxyController;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

    private MainActivity m_activity;
    private PokerWebViewController m_controller;
    private PokerWebView m_view;
    /**
     * Robolectric's shadow of m_view: it records loaded data, evaluated JavaScript and destroy
     * calls, and it keeps the clients and JavaScript interfaces the view registered, which the
     * tests inspect.
     */
    private ShadowWebView m_shadow;

    @Before
    public void setUp() throws Exception {
        m_activity = NativeClient.start();
        // The arguments are the view id 5, then left 10, top 20, width 300 and height 400, as the
        // first test confirms through getTag and the layout params.
        m_controller = new PokerWebViewController(m_activity, 5, 10, 20, 300, 400);
        m_view = m_controller.getWebView();
        m_shadow = shadowOf(m_view);
    }

    /** What the page calls as window.PokerInterface. */
    private PokerWebView.PokerJavaScriptInterface page() {
        // ShadowWebView gives null for a name that was never added, so without that registration
        // the calling test fails with a NullPointerException.
        return (PokerWebView.PokerJavaScriptInterface) m_shadow.getJavascriptInterface("PokerInterface");
    }

    /**
     * A minimal request for shouldOverrideUrlLoading: it is always for the main frame, uses GET,
     * has no gesture and gives null headers. Only the URL and the redirect flag vary.
     */
    private static WebResourceRequest request(String url, boolean redirect) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return redirect; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void controllerPlacesAndDrivesItsWebView() {
        FrameLayout content = m_activity.findViewById(android.R.id.content);
        assertEquals(content, m_view.getParent());
        assertEquals(5, m_view.getTag());
        // The controller's position maps to the left and top margins of FrameLayout params, and
        // its size maps to their width and height. Comparing one list checks all four values at
        // once.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) m_view.getLayoutParams();
        assertEquals(Arrays.asList(10, 20, 300, 400), Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));
        m_controller.loadUrl("https://poker.example/lobby");
        assertEquals("https://poker.example/lobby", m_controller.getUrl());
        m_controller.loadHtmlText("<p>rules</p>", "https://poker.example/");
        assertEquals("<p>rules</p>", m_shadow.getLastLoadDataWithBaseURL().data);
        m_controller.setGeometry(1, 2, 30, 40);
        // params is the object fetched before setGeometry, so this passes only if setGeometry
        // changes the existing layout params in place rather than installing new ones.
        assertEquals(Arrays.asList(1, 2, 30, 40), Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));
        m_controller.setVisibility(false);
        assertEquals(View.GONE, m_view.getVisibility());
        // With false the script must already be evaluated when runJavaScript returns. With true,
        // the test idles the main looper before checking, which covers evaluation that was posted
        // to the main thread.
        m_controller.runJavaScript("sync()", false);
        assertEquals("sync()", m_shadow.getLastEvaluatedJavascript());
        m_controller.runJavaScript("async()", true);
        shadowOf(getMainLooper()).idle();
        assertEquals("async()", m_shadow.getLastEvaluatedJavascript());
        m_controller.destroy();
        // Destroying must both detach the view from the content frame and call destroy on the
        // WebView.
        assertNull(m_view.getParent());
        assertTrue(m_shadow.wasDestroyCalled());
    }

    @Test
    public void pageEventsReachTheClientWithTheViewId() {
        WebViewClient client = m_shadow.getWebViewClient();
        client.onPageStarted(m_view, "https://poker.example/", null);
        client.onPageFinished(m_view, "https://poker.example/");
        // An error and an SSL error each count as a failed load. That is why the expected list
        // holds webViewLoadingFinished[5, false] twice after the successful [5, true].
        client.onReceivedError(m_view, WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://poker.example/");
        client.onReceivedSslError(m_view, Shadow.newInstanceOf(SslErrorHandler.class),
                new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://poker.example/"));
        m_shadow.getWebChromeClient().onCloseWindow(m_view);
        assertFalse(client.shouldOverrideUrlLoading(m_view, request("https://poker.example/next", true)));
        assertTrue(client.shouldOverrideUrlLoading(m_view, request("poker://table/7", false)));
        // A command sent from page JavaScript also arrives as a link click carrying the view id.
        page().sendPokerCommand("sit:3");
        // The regex removes each logInfoNative entry together with its trailing comma and space,
        // so the comparison ignores whatever the code logs in between.
        assertEquals("[webViewLoadingStarted[5], webViewLoadingFinished[5, true], webViewLoadingFinished[5, false], "
                + "webViewLoadingFinished[5, false], webViewWindowCloseRequested[5], webViewLinkClicked[5, poker://table/7], webViewLinkClicked[5, sit:3]]",
                NativeCalls.all().toString().replaceAll("logInfoNative\\[[^]]*], ", ""));
    }

    @Test
    public void httpAuthUsesOnlyCompleteCredentialsOfTheClient() {
        Credentials complete = new Credentials();
        complete.username = "dealer";
        complete.password = "secret";
        Credentials incomplete = new Credentials();
        incomplete.username = "dealer";
        // Each host maps to the Credentials the client supplies. The incomplete entry has a
        // username but a null password.
        ShadowPokerWebView.CREDENTIALS.put("complete.example", complete);
        ShadowPokerWebView.CREDENTIALS.put("incomplete.example", incomplete);

        List<String> answers = new ArrayList<>();
        // The three cases are a full login, a username without a password, and a host with no
        // entry. Only the first is expected to proceed.
        for (String host : Arrays.asList("complete.example", "incomplete.example", "unknown.example")) {
            List<String> calls = new ArrayList<>();
            // The handler records each proceed or cancel in order. If the view never answered,
            // calls.get(0) would throw.
            m_shadow.getWebViewClient().onReceivedHttpAuthRequest(m_view, new HttpAuthHandler() {
                @Override
                public void proceed(String username, String password) {
                    calls.add(host + " " + username + ":" + password);
                }

                @Override
                public void cancel() {
                    calls.add(host + " cancel");
                }
            }, host, "poker");
            // Like the WebView's own handler, only the first answer counts.
            answers.add(calls.get(0));
        }
        assertEquals(Arrays.asList("complete.example dealer:secret", "incomplete.example cancel", "unknown.example cancel"), answers);
    }

    @Test
    public void bannerTouchOpensItsFirstSingleQuotedLinkOutsideTheApp() {
        m_view.setIsBanner(true);
        // The double-quoted href comes first, yet the single-quoted one is expected, so only
        // href='...' links count.
        page().showHTML("<a href=\"https://skipped.example\"></a><a href='https://promo.example/spring'></a>");
        // A touch down at x 5, y 5 with down and event times of 0. The view must open the link in
        // an outside activity and still return false.
        assertFalse(m_view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)));
        Intent open = shadowOf(m_activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://promo.example/spring", open.getDataString());

        // A relative link that no app opens.
        shadowOf(m_activity.getApplication()).checkActivities(true);
        page().showHTML("<a href='promo/spring'></a>");
        assertFalse(m_view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)));
    }

    @Test
    public void snapshotReachesTheClientOnceSomethingWasDrawn() throws Exception {
        Method createSnapshot = PokerWebViewController.class.getDeclaredMethod("createSnapshot");
        // createSnapshot is private, so it is reached by reflection. This first call comes before
        // any draw and is expected to report a null bitmap.
        createSnapshot.setAccessible(true);
        createSnapshot.invoke(m_controller);
        // The bitmap is the view's 300 by 400 size from setUp. After this draw, the second
        // snapshot is expected to carry a bitmap rather than null.
        m_view.draw(new Canvas(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888)));
        createSnapshot.invoke(m_controller);
        // Reports are read only after idling the main looper, so any report posted there has run.
        shadowOf(getMainLooper()).idle();

        List<NativeCalls.Call> snapshots = NativeCalls.named("webViewSnapshotCreated");
        assertEquals("webViewSnapshotCreated[5, null]", snapshots.get(0).toString());
        assertEquals(5, snapshots.get(1).args[0]);
        assertNotNull(snapshots.get(1).args[1]);
    }

    @Test
    public void keyboardLowersATallViewBelowTheCutoutAndRestoresIt() {
        // Applies a display cutout 80 pixels high at the top of the view.
        ViewCompat.dispatchApplyWindowInsets(m_view, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(0, 80, 0, 0)).build());
        // A height of 5000 is taller than the visible frame Robolectric reports, so the keyboard
        // case applies.
        m_controller.setGeometry(0, 0, 300, 5000);
        Rect visible = new Rect();
        m_view.getWindowVisibleDisplayFrame(visible);

        m_view.onKeyboardShown();
        // The expected height is the visible frame's height minus the 80-pixel cutout. For
        // example, a frame 470 high gives 390.
        assertEquals(visible.height() - 80, m_view.getLayoutParams().height);
        m_view.onKeyboardHidden();
        // Hiding the keyboard restores the height set before it was shown, not the shrunk one.
        assertEquals(5000, m_view.getLayoutParams().height);
    }

    /**
     * Asks the chrome client for a file chooser with the given mode and accept types. answers::add
     * receives every Uri[] the view hands back, null included. Returns the intent started for a
     * result, or null if none was started.
     */
    private ShadowActivity.IntentForResult openChooser(List<Uri[]> answers, int mode, String... acceptTypes) {
        m_shadow.getWebChromeClient().onShowFileChooser(m_view, answers::add, new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return acceptTypes; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        return shadowOf(m_activity).getNextStartedActivityForResult();
    }

    @Test
    public void fileInputOpensTheSystemChooserAndIsAnsweredOnce() {
        List<Uri[]> answers = new ArrayList<>();
        ShadowActivity.IntentForResult started = openChooser(answers, WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE,
                ".PDF", "image/png", ".nosuchextension", " ");
        assertEquals(FileChooser.REQUEST_CHOOSE_FILE, started.requestCode);
        Intent open = started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        assertEquals("*/*", open.getType());
        assertArrayEquals(new String[] {"application/pdf", "image/png"}, open.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(open.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        ClipData picked = ClipData.newRawUri("", Uri.parse("content://docs/1"));
        picked.addItem(new ClipData.Item(Uri.parse("content://docs/2")));
        // Pickers fill getData with the first pick as well.
        Intent several = new Intent().setData(Uri.parse("content://docs/1"));
        several.setClipData(picked);
        // The same result is delivered twice, yet only one answer reaches the callback. It holds
        // two URIs, so the clip data's items are used rather than getData alone, and the second
        // delivery adds nothing.
        m_activity.onActivityResult(FileChooser.REQUEST_CHOOSE_FILE, Activity.RESULT_OK, several);
        m_activity.onActivityResult(FileChooser.REQUEST_CHOOSE_FILE, Activity.RESULT_OK, several);
        assertEquals(1, answers.size());
        assertEquals(2, answers.get(0).length);

        Intent single = openChooser(answers, WebChromeClient.FileChooserParams.MODE_OPEN, "image/png")
                .intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("image/png", single.getType());
        m_activity.onActivityResult(FileChooser.REQUEST_CHOOSE_FILE, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/3")));
        assertArrayEquals(new Uri[] {Uri.parse("content://docs/3")}, answers.get(1));

        openChooser(answers, WebChromeClient.FileChooserParams.MODE_OPEN);
        openChooser(answers, WebChromeClient.FileChooserParams.MODE_OPEN);
        // After the second of these two opens, the earlier pending chooser has been answered with
        // null. The cancelled result below then answers the remaining one with an empty array, not
        // null.
        assertNull(answers.get(2));
        m_activity.onActivityResult(FileChooser.REQUEST_CHOOSE_FILE, Activity.RESULT_CANCELED, null);
        assertEquals(0, answers.get(3).length);
    }

    @Test
    public void proxyOverrideIsAppliedAndClearedWithReports() {
        WebViewProxyManager proxy = m_activity.getProxyManager();
        proxy.installProxy("proxy.example:3128");
        // The proxy's effect and its report are checked only after idling the main looper.
        shadowOf(getMainLooper()).idle();
        // The test expects ProxyController.getInstance to return the Controller from
        // ShadowProxyController, so it can read the applied ProxyConfig.
        ShadowProxyController.Controller controller = (ShadowProxyController.Controller) ProxyController.getInstance();
        List<String> rules = new ArrayList<>();
        for (ProxyConfig.ProxyRule rule : controller.getProxyConfig().getProxyRules()) {
            rules.add(rule.getUrl());
        }
        assertEquals(Arrays.asList("proxy.example:3128", "direct://"), rules);
        assertEquals(1, NativeCalls.named("proxyUpdated").size());

        proxy.clearProxy();
        shadowOf(getMainLooper()).idle();
        assertNull(controller.getProxyConfig());
        // Clearing leaves no ProxyConfig and sends a second proxyUpdated report. The count of 2
        // includes the report from installProxy.
        assertEquals(2, NativeCalls.named("proxyUpdated").size());
    }

    @Test
    public void callersRacingForTheProxyManagerShareOne() throws Exception {
        // The one-element array lets the lambda store its result, since a lambda can only capture
        // effectively final locals.
        WebViewProxyManager[] raced = new WebViewProxyManager[1];
        Thread other = new Thread(() -> raced[0] = m_activity.getProxyManager());
        WebViewProxyManager first;
        // The other caller has found no manager and waits for the lock that this caller holds.
        synchronized (WebViewProxyManager.class) {
            other.start();
            // Busy-waits until the other thread is BLOCKED on a monitor. The loop ends only once
            // getProxyManager makes it wait on one, which the test takes to be
            // WebViewProxyManager.class.
            while (other.getState() != Thread.State.BLOCKED) {
                Thread.yield();
            }
            // This caller gets the manager while still holding the lock. Once released, the other
            // thread must return the very same instance, as assertSame checks.
            first = m_activity.getProxyManager();
        }
        other.join();
        assertSame(first, raced[0]);
    }

    @Test
    public void fileLockIsExclusiveUntilUnlocked() {
        String path = new File(m_activity.getFilesDir(), "webview.lock").getPath();
        UnixFileLocker first = new UnixFileLocker(path);
        UnixFileLocker second = new UnixFileLocker(path);
        // Both lockers use the same path. tryLock gives a positive value on success and -1 while
        // the other locker holds the lock.
        assertTrue(first.tryLock() > 0);
        assertEquals(-1, second.tryLock());
        first.unlock();
        // After the first locker unlocks, the second can take the lock.
        assertTrue(second.tryLock() > 0);
        second.unlock();
    }
}
