package drivers.elmorito.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.webkit.WebView;

import com.onesignal.OneSignal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.SmartWebView);
        shadowWebView = shadowOf(webView);
    }

    @Test
    public void startLoadsTheAppWithThePlayerIdAndTheScriptInterface() {
        String prefix = "https://app.example/?appinfo=";
        String url = shadowWebView.getLastLoadedUrl();
        assertTrue(url, url.startsWith(prefix));
        String appinfo = new String(Base64.decode(url.substring(prefix.length()), Base64.DEFAULT),
                StandardCharsets.UTF_8);
        String playerId = OneSignal.getDeviceState().getUserId();
        assertNotNull(playerId);
        assertEquals("{\"player_id\": \"" + playerId + "\"}", appinfo);
        assertTrue(shadowWebView.getJavascriptInterface("Android") instanceof WebAppInterface);
    }
}
