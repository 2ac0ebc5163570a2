// Stand-in for the WebView provider's feature list, as androidx.webkit asks it: the proxy override
// is supported (Robolectric's WebView has no provider behind it).
package webviewprovider;

import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewFeature.class)
public class ShadowWebViewFeature {

    @Implementation
    protected static boolean isFeatureSupported(String feature) {
        return WebViewFeature.PROXY_OVERRIDE.equals(feature);
    }
}
