/*
 * Sends WebView traffic through one proxy rule, with direct connections after it, using the
 * androidx.webkit ProxyController when PROXY_OVERRIDE is supported. Installing and clearing both
 * run their callback on the activity's main executor, which logs and then tells native code
 * through proxyUpdated. Without the feature, installProxy logs a warning and clearProxy does
 * nothing.
 */
package com.quararix.poker.WebView;

import androidx.core.content.ContextCompat;
import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import com.quararix.poker.JavaToCppCalls;
import com.quararix.poker.PokerActivity;

import java.util.concurrent.Executor;

public class WebViewProxyManager {

    PokerActivity m_context;

    public WebViewProxyManager(PokerActivity context) {
        this.m_context = context;
    }

    // proxyRule - string of form "host" or "scheme://host:port"
    public void installProxy(String proxyRule) {
        if (WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            Executor executor = ContextCompat.getMainExecutor(m_context);
            // Rules are tried in order, so addDirect puts a direct connection after the given
            // proxy rule.
            ProxyConfig proxyConfig = new ProxyConfig
                    .Builder()
                    .addProxyRule(proxyRule)
                    .addDirect()
                    .build();

            Runnable proxyCallback = () -> {
                JavaToCppCalls.logInfo("ProxyManager", "Proxy applied");
                proxyUpdated();
            };
            // The override covers the app's WebViews, and the callback runs once it has taken
            // effect.
            ProxyController.getInstance().setProxyOverride(proxyConfig, executor, proxyCallback);
        } else {
            JavaToCppCalls.logWarn("ProxyManager", "PROXY_OVERRIDE is not supported");
        }
    }

    public void clearProxy() {
        if (WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            Executor executor = ContextCompat.getMainExecutor(m_context);
            Runnable proxyCallback = () -> {
                JavaToCppCalls.logInfo("ProxyManager", "Proxy cleared");
                proxyUpdated();
            };
            ProxyController.getInstance().clearProxyOverride(executor, proxyCallback);
        }
    }

    /**
     * Implemented in native code; called after each proxy change is applied.
     */
    native void proxyUpdated();
}
