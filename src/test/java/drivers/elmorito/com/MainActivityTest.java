/*
 * Robolectric tests that drive MainActivity through the WebViewClient and WebChromeClient it
 * installs on its WebView, calling their callbacks directly instead of loading real pages. Each
 * test builds a fresh activity in start() and then checks the results: the loaded URLs, the
 * intents started, the dialogs, the permission requests and the view states. Helpers answer the
 * file chooser, register a camera app, build FileChooserParams and call the script interface's
 * getLocation from another thread while running the main looper. Tests that need a granted
 * permission or a camera app set it up before they call the callback under test.
 */
package drivers.elmorito.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.onesignal.OneSignal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The address MainActivity loads on start; links under it or its subdomains stay in the
     * WebView, as linksAreRoutedByKind shows.
     */
    private static final String APP = "https://app.example/";

    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private WebViewClient client;
    private WebChromeClient chrome;

    @Before
    public void start() {
        // FileProvider keeps the roots it read in a static cache, which outlives each test's folders
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // setup() takes the activity through create, start and resume, so the first page load and
        // the client installation have already happened here.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.SmartWebView);
        shadowWebView = shadowOf(webView);
        client = shadowWebView.getWebViewClient();
        chrome = shadowWebView.getWebChromeClient();
        // Anything started during setup is dropped, so getNextStartedActivity in a test returns
        // only what that test triggered.
        shadowOf(activity).clearNextStartedActivities();
    }

    @Test
    public void startLoadsTheAppWithThePlayerIdAndTheScriptInterface() {
        String url = shadowWebView.getLastLoadedUrl();
        assertTrue(url, url.startsWith(APP + "?appinfo="));
        String encoded = Uri.parse(url).getQueryParameter("appinfo");
        // The whole value must be Base64 characters with padding only at the end, so an encoding
        // that wraps lines and leaves a line break would fail here.
        assertTrue(encoded, encoded.matches("[A-Za-z0-9+/]+=*"));
        String appinfo = new String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.UTF_8);
        String playerId = OneSignal.getDeviceState().getUserId();
        assertNotNull(playerId);
        // The decoded text is compared exactly, including the space after each colon; a player id
        // of abc must give {"player_id": "abc"}.
        assertEquals("{\"player_id\": \"" + playerId + "\"}", appinfo);
        assertTrue(shadowWebView.getJavascriptInterface("Android") instanceof WebAppInterface);
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled()
                && settings.getAllowFileAccess() && settings.getUseWideViewPort());
        // A white status bar needs the light-status-bar flag below, which draws its icons dark so
        // they stay visible.
        assertEquals(Color.WHITE, activity.getWindow().getStatusBarColor());
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility()
                & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
    }

    @Test
    public void pageFinishedShowsTheWebViewAndAsksForLocationUntilGranted() {
        // The first finished page swaps the loader for the WebView and asks for fine location,
        // because the permission is not yet granted.
        client.onPageFinished(webView, APP);
        assertEquals(View.GONE, activity.findViewById(R.id.loaderwebview).getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        client.onPageFinished(webView, APP);
        // The same request object is still the last one, so a finished page with the permission
        // granted asks for nothing.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void progressShowsAndIsResetAtTheEnd() {
        ProgressBar bar = activity.findViewById(R.id.smart_progress);
        // Progress below 100 is shown as given, here 40; reaching 100 resets the bar to 0 instead
        // of leaving it full.
        chrome.onProgressChanged(webView, 40);
        assertEquals(40, bar.getProgress());
        chrome.onProgressChanged(webView, 100);
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void pullToRefreshReloadsAndStopsTheSpinner() {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeContainer);
        swipe.setRefreshing(true);
        // SwipeRefreshLayout does not expose its listener, so the private field is read to
        // simulate the pull; renaming that field in the library breaks this test.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        assertEquals(1, shadowWebView.getReloadInvocations());
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void linksAreRoutedByKind() {
        // A tel: link opens the dialer with the number unchanged rather than loading in the
        // WebView.
        assertRoutedOutside("tel:5551234", Intent.ACTION_DIAL, "tel:5551234");
        // Only the leading out: is removed; the later about: in the same URL stays in the opened
        // address.
        assertRoutedOutside("out:https://maps.example/about:x", Intent.ACTION_VIEW, "https://maps.example/about:x");
        assertRoutedOutside("mailto:a@app.example", Intent.ACTION_SENDTO, "mailto:a@app.example");
        // A host outside the app's domain is handed to another app with ACTION_VIEW.
        assertRoutedOutside("https://otherapp.example/", Intent.ACTION_VIEW, "https://otherapp.example/");
        // The subdomain stays inside, and hotel:5 in a path shows that tel: is matched only as the
        // scheme, not anywhere in the URL.
        for (String url : new String[]{APP + "page", "https://m.app.example/", APP + "hotel:5"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url));
            assertEquals(url, shadowWebView.getLastLoadedUrl());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }

        // With activity checking on, starting an intent that no app resolves throws;
        // shouldOverrideUrlLoading must still return true without letting that failure escape.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://otherapp.example/"));
    }

    /**
     * Asserts the URL was handled and that the next started intent has the given action and data
     * string.
     */
    private void assertRoutedOutside(String url, String action, String data) {
        assertTrue(client.shouldOverrideUrlLoading(webView, url));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
    }

    @Test
    public void loadErrorShowsTheOfflinePage() throws Exception {
        // A host lookup failure replaces the page with the bundled offline page.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", APP);
        assertEquals("file:///android_asset/offline.html", shadowWebView.getLastLoadedUrl());
        // open throws if the asset is absent, so this confirms the offline page really ships with
        // the app.
        activity.getAssets().open("offline.html").close();
        assertEquals(ContextCompat.getColor(activity, R.color.status_bar_offline),
                activity.getWindow().getStatusBarColor());
    }

    @Test
    public void pageAlertShowsADialogAndConfirms() {
        boolean[] confirmed = {false};
        // Returning true means the activity takes over the alert; the JsResult callback records
        // whether it was confirmed.
        assertTrue(chrome.onJsAlert(webView, APP, "Saved", new JsResult(r -> confirmed[0] = r.getResult())));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.app_name),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Saved", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // confirmed is true although OK was never clicked, so the alert is confirmed as the dialog
        // is shown, not when it is dismissed.
        assertTrue(confirmed[0]);
    }

    @Test
    public void fileUploadAsksForMissingPermissionsFirst() {
        // Without the camera permission the chooser is not shown: the call returns false and only
        // CAMERA is requested.
        assertFalse(chrome.onShowFileChooser(webView, uris -> { }, accepting("image/*")));
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void fileUploadOffersPickerAndCameraAndReturnsThePick() {
        grantAndAddCamera();
        // A one-element array holder lets the lambda store the URIs the page would receive.
        Uri[][] received = {{}};
        assertTrue(chrome.onShowFileChooser(webView, uris -> received[0] = uris, accepting("image/*")));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.fl_chooser), chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The picker inside the chooser takes the accept type given by the page and allows several
        // files.
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // The camera is offered as an extra initial intent beside the picker, not as the main
        // intent.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture target is served through the app's FileProvider, whose authority is the
        // package name plus .provider.
        assertEquals("drivers.elmorito.com.provider", output.getAuthority());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        // A result carrying a single data URI reaches the page as an array of exactly that URI.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received[0]);
    }

    @Test
    public void fileUploadResultsReachThePageByKind() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Uri stored = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(stored, image);
        // No camera app is registered yet, so the chooser offers none; a thumbnail bitmap in the
        // data extra is stored through the content resolver.
        Uri[] thumbnail = answer(Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)), 0);
        assertArrayEquals(new Uri[]{stored}, thumbnail);
        // Bytes reaching the stream registered for that URI show the bitmap was actually written
        // before its URI was passed on.
        assertTrue(image.size() > 0);

        grantAndAddCamera();
        // A cancelled chooser passes null to the page, not an empty array.
        assertNull(answer(Activity.RESULT_CANCELED, null, 1));
        // An activity recreated while the chooser was open holds no callback when the cancel comes
        Robolectric.buildActivity(MainActivity.class).setup().get()
                .onActivityResult(1, Activity.RESULT_CANCELED, null);
        ClipData clip = ClipData.newRawUri(null, Uri.parse("content://media/1"));
        clip.addItem(new ClipData.Item(Uri.parse("content://media/2")));
        Intent several = new Intent();
        several.setClipData(clip);
        // A result with ClipData gives one URI per clip item, here two.
        assertEquals(2, answer(Activity.RESULT_OK, several, 1).length);
        // OK with no data after a chooser that offered the camera returns the photo file the
        // camera was asked to fill.
        Uri photo = answer(Activity.RESULT_OK, null, 1)[0];
        assertEquals("file", photo.getScheme());
        File pictures = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // The photo lives directly in the app's external Pictures folder and is reported with a
        // file scheme.
        assertEquals(pictures, new File(photo.getPath()).getParentFile());
    }

    /** Shows the chooser, checks how many extra entries it offers, and answers it. */
    private Uri[] answer(int resultCode, Intent data, int cameras) {
        Uri[][] received = {{}};
        chrome.onShowFileChooser(webView, uris -> received[0] = uris, accepting("image/*"));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The number of extra entries equals the number of capture apps found, 0 or 1 in these
        // tests.
        assertEquals(cameras, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        shadowOf(activity).receiveResult(chooser, resultCode, data);
        return received[0];
    }

    private void grantAndAddCamera() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.example";
        camera.activityInfo.name = "camera.example.Capture";
        // The resolve info is registered for the bare IMAGE_CAPTURE intent, so the package
        // manager's query for capture apps finds exactly this one.
        shadowOf(activity.getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /**
     * Only getAcceptTypes and getMode carry values; createIntent returns null, so the picker
     * checked above is built by the activity itself.
     */
    private static WebChromeClient.FileChooserParams accepting(String... types) {
        return new WebChromeClient.FileChooserParams() {
            public String[] getAcceptTypes() { return types; }
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    @Test
    public void backGoesBackInHistoryThenLeaves() {
        // Two entries give the WebView a page to go back to.
        shadowWebView.pushEntryToHistory(APP + "a");
        shadowWebView.pushEntryToHistory(APP + "b");
        // With history, back calls goBack once and keeps the activity open.
        activity.onBackPressed();
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // After going back there is no earlier entry, so the next back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void getLocationReturnsTheNewestFixOrNullsBeforeAny() throws Exception {
        WebAppInterface android = (WebAppInterface) shadowWebView.getJavascriptInterface("Android");
        // Before any fix the method still returns, giving the text null,null.
        assertEquals("null,null", getLocationFromAScript(android, null));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(19.5);
        fix.setLongitude(-99.25);
        // Coordinates are joined by a comma in Java's default double format, so 19.5 and -99.25
        // give 19.5,-99.25.
        assertEquals("19.5,-99.25", getLocationFromAScript(android, fix));
    }

    /** Calls getLocation off the main thread, reporting fix, while the main looper runs. */
    private String getLocationFromAScript(WebAppInterface android, Location fix) throws Exception {
        // getLocation runs on another thread, the way a script calls into the interface, so the
        // test thread stays free to run the main looper.
        FutureTask<String> call = new FutureTask<>(android::getLocation);
        new Thread(call).start();
        LocationManager manager = activity.getSystemService(LocationManager.class);
        // Under Robolectric the main looper runs only when idled, so any work the call waits for
        // on it would never run without this loop.
        while (!call.isDone()) {
            if (fix != null) {
                // The fix is simulated on every pass because the listener may register only after
                // the call has started.
                shadowOf(manager).simulateLocation(fix);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return call.get();
    }
}
