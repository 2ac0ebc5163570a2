// Stand-in for the native Qt client's side of WebViewProxyManager: records each proxy update.
package nativeclient;

import com.quararix.poker.WebView.WebViewProxyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewProxyManager.class)
public class ShadowWebViewProxyManager {

    @Implementation
    protected void proxyUpdated() {
        NativeCalls.record("proxyUpdated");
    }
}
