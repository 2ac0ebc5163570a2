// Stand-in for the native Qt client's side of PokerWebView: answers an HTTP auth request with the
// credentials stored for the host, or null.
package nativeclient;

import com.quararix.poker.WebView.Credentials;
import com.quararix.poker.WebView.PokerWebView;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(PokerWebView.class)
public class ShadowPokerWebView extends ShadowWebView {

    /** The credentials that the native client keeps, by host. */
    public static final Map<String, Credentials> CREDENTIALS = new HashMap<>();

    @Implementation
    protected Credentials onReceivedHttpAuthRequest(String host, String realm) {
        NativeCalls.record("onReceivedHttpAuthRequest", host, realm);
        return CREDENTIALS.get(host);
    }
}
