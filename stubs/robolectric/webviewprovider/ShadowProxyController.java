// Stand-in for the WebView provider's proxy override, as androidx.webkit's ProxyController asks
// it: one controller that keeps the ProxyConfig it was given (none after clear) and runs the
// listener on the given executor.
package webviewprovider;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ProxyController.class)
public class ShadowProxyController {

    public static final class Controller extends ProxyController {
        private ProxyConfig m_proxyConfig;

        @Override
        public void setProxyOverride(ProxyConfig proxyConfig, Executor executor, Runnable listener) {
            m_proxyConfig = proxyConfig;
            executor.execute(listener);
        }

        @Override
        public void clearProxyOverride(Executor executor, Runnable listener) {
            m_proxyConfig = null;
            executor.execute(listener);
        }

        public ProxyConfig getProxyConfig() {
            return m_proxyConfig;
        }
    }

    private static final Controller CONTROLLER = new Controller();

    @Implementation
    protected static ProxyController getInstance() {
        return CONTROLLER;
    }
}
