/*
 * Hosts one WebView that loads the web app, passing a Base64-encoded JSON holding the OneSignal
 * player id as the appinfo query parameter. The chrome client answers page file inputs with a
 * chooser that offers an image picker plus, when possible, a camera capture, and stores the
 * WebView callback; onActivityResult later turns the picked or captured result into URIs and hands
 * them back through that callback. The web view client sends tel, out and mailto links to other
 * apps, keeps http(s) links on the app host or its subdomains inside the WebView, opens all other
 * links externally, and loads a bundled offline page on load errors. Small integer codes select
 * the location, storage or camera permissions to check or request, and a bridge named Android
 * gives page scripts the device location.
 */
package drivers.elmorito.com;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.onesignal.OneSignal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity extends AppCompatActivity {

    private static final String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";

    /**
     * Its host also decides which links is_app_url keeps inside the WebView.
     */
    private static final String URL_TO_LOAD = "https://app.example";

    private static final String TAG = MainActivity.class.getSimpleName();

    WebView ComponentSmartWebView;
    ProgressBar smart_progress_bar;

    /**
     * Pending WebView upload callback, set in onShowFileChooser and cleared once onActivityResult
     * has delivered its URIs.
     */
    private ValueCallback<Uri[]> sm_file_callback;
    /**
     * Request code for startActivityForResult; it shares the value 1 with location_perm, but the
     * two codes reach different callbacks.
     */
    private static final int sm_file_req = 1;
    /**
     * Holds a file: URI string for the temp file the camera writes into, used when the camera
     * returns no clip or data string.
     */
    private String sm_pcam_path;

    /**
     * location_perm and file_perm are both selectors for smart_check_permission and request codes
     * for requestPermissions; 3 selects the camera and 4 read storage.
     */
    private static final int location_perm = 1;
    private static final int file_perm = 2;
    /**
     * JPEG quality on the 0 to 100 scale used by Bitmap.compress.
     */
    private static final int image_quality = 25;

    static boolean enable_geolocation = true;

    private String player_id;
    private String appinfo_json;
    private String appinfo;
    byte[] appinfo_bytes;

    /**
     * Converts the chooser outcome into the Uri[] that the stored WebView callback expects.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Uri[] results = null;

        if (resultCode == RESULT_CANCELED && requestCode == sm_file_req) {

            // Passing null tells the WebView that no file was chosen.
            if (null != sm_file_callback) {
                sm_file_callback.onReceiveValue(null);
            }
            return;
        }

        if (resultCode == RESULT_OK && requestCode == sm_file_req) {

            if (null == sm_file_callback) {
                return;
            }

            ClipData clipData;
            String stringData;

            // If data is null the calls throw and both values fall to null, which selects the
            // camera file path below.
            try {
                clipData = data.getClipData();
                stringData = data.getDataString();
            } catch (Exception e) {
                clipData = null;
                stringData = null;
            }

            // A camera capture written to the EXTRA_OUTPUT file returns neither a clip nor a data
            // string, so the stored temp path becomes the single result.
            if (clipData == null && stringData == null && sm_pcam_path != null) {

                results = new Uri[]{Uri.parse(sm_pcam_path)};

            } else {

                // A multiple selection arrives as ClipData; three picked images give an array of
                // three URIs in pick order.
                if (clipData != null) {

                    final int numSelectedFiles = clipData.getItemCount();

                    results = new Uri[numSelectedFiles];

                    for (int i = 0; i < clipData.getItemCount(); i++) {

                        results[i] = clipData.getItemAt(i).getUri();

                    }

                } else {


                    // When extras are absent the lookup throws and is ignored, so stringData keeps
                    // the data string read above; when a thumbnail bitmap is present, insertImage
                    // stores it in MediaStore and its returned URI string replaces stringData.
                    try {

                        Bitmap cam_photo = (Bitmap) data.getExtras().get("data");
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

                        cam_photo.compress(Bitmap.CompressFormat.JPEG, image_quality, bytes);

                        stringData = MediaStore.Images.Media.insertImage(MainActivity.this.getContentResolver(), cam_photo, null, null);

                    } catch (Exception ignored) {

                    }


                    results = new Uri[]{Uri.parse(stringData)};

                }
            }

        }

        // Clearing the field after delivery keeps a later result from reaching a callback that has
        // already been used.
        sm_file_callback.onReceiveValue(results);
        sm_file_callback = null;
    }



    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // OneSignal is initialised and given its app id before the device state is read for the
        // player id.
        OneSignal.initWithContext(this);
        OneSignal.setAppId(ONESIGNAL_APP_ID);
        OneSignal.promptForPushNotifications();
        player_id = OneSignal.getDeviceState().getUserId();
        // The id is concatenated as-is, so a null id becomes the text null inside the quotes.
        appinfo_json = "{\"player_id\": \"" + player_id + "\"}";

        // The JSON becomes UTF-8 bytes and then Base64 without line breaks; loadUrl later applies
        // Uri.encode so that +, / and = stay intact in the query string.
        try {
            appinfo_bytes = appinfo_json.getBytes("UTF-8");
            appinfo = Base64.encodeToString(appinfo_bytes, Base64.NO_WRAP);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        setContentView(R.layout.activity_main);

        ComponentSmartWebView = findViewById(R.id.SmartWebView);

        ComponentSmartWebView.setWebViewClient(new SmartWebViewClient());

        WebSettings smart_web_settings = ComponentSmartWebView.getSettings();

        smart_web_settings.setJavaScriptEnabled(true);

        smart_web_settings.setAllowFileAccess(true);
        // File access is allowed, but pages loaded from file URLs may not read other files or
        // other origins.
        smart_web_settings.setAllowFileAccessFromFileURLs(false);
        smart_web_settings.setAllowUniversalAccessFromFileURLs(false);

        smart_web_settings.setUseWideViewPort(true);

        // DOM storage is enabled so the page can use localStorage and sessionStorage.
        smart_web_settings.setDomStorageEnabled(true);

        // Page scripts reach WebAppInterface as window.Android, for example Android.getLocation().
        ComponentSmartWebView.addJavascriptInterface(new WebAppInterface(this), "Android");
        smart_progress_bar = findViewById(R.id.smart_progress);

        // A white status bar with the light flag, which asks for dark status icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Window window = this.getWindow();
            final View decorView = window.getDecorView();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(this.getResources().getColor(R.color.white));
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        final SwipeRefreshLayout pullfresh = findViewById(R.id.swipeContainer);
        // Pull-to-refresh reloads the page and hides the spinner at once, leaving load progress to
        // the progress bar.
        pullfresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ComponentSmartWebView.reload();
                pullfresh.setRefreshing(false);
            }
        });

        ComponentSmartWebView.setWebChromeClient(new WebChromeClient() {
            // Runs only with both storage and camera access; otherwise it requests the missing
            // permissions and returns false so the WebView does not wait on filePathCallback, and
            // the user has to tap the input again.
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

                if (smart_check_permission(file_perm) && smart_check_permission(3)) {

                    sm_file_callback = filePathCallback;

                    boolean sm_pcam = false;

                    int i = 0;

                    List_Loop:
                    while (i < fileChooserParams.getAcceptTypes().length) {

                        for (String sm_list_type : fileChooserParams.getAcceptTypes()[i].split(", ?+")) {

                            switch (sm_list_type) {
                                case "image/*":
                                    sm_pcam = true;
                                    break;

                                case "*/*":
                                    sm_pcam = true;
                                    break List_Loop;

                            }
                        }
                        i++;
                    }

                    // An empty accept list means any file type, so the camera is offered too.
                    if (fileChooserParams.getAcceptTypes().length == 0) {
                        sm_pcam = true;
                    }

                    Intent takePictureIntent = null;
                    if (sm_pcam) {
                        takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The camera is offered only when some activity can handle image capture
                        // and the temp file was created.
                        if (takePictureIntent.resolveActivity(MainActivity.this.getPackageManager()) != null) {
                            File photoFile = null;
                            try {
                                photoFile = create_image();
                                takePictureIntent.putExtra("PhotoPath", sm_pcam_path);
                            } catch (IOException ex) {
                                Log.e(TAG, "Image file creation failed", ex);
                            }
                            if (photoFile != null) {
                                // The file: prefix lets Uri.parse in onActivityResult yield a file
                                // URI for this path.
                                sm_pcam_path = "file:" + photoFile.getAbsolutePath();
                                // The camera app receives a content URI from the FileProvider
                                // authority packageName plus .provider rather than a raw file
                                // path.
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(MainActivity.this,  MainActivity.this.getPackageName() + ".provider", photoFile));
                            } else {
                                takePictureIntent = null;
                            }
                        } else {
                            takePictureIntent = null;
                        }
                    }

                    // The picker accepts only images and allows several, which come back as
                    // ClipData.
                    Intent content_intent_parent = new Intent(Intent.ACTION_GET_CONTENT);
                    content_intent_parent.addCategory(Intent.CATEGORY_OPENABLE);
                    content_intent_parent.setType("image/*");

                    content_intent_parent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

                    // The camera intent goes into EXTRA_INITIAL_INTENTS so it is listed beside the
                    // picker apps; an empty array means only picker apps appear.
                    Intent[] intent_array;
                    if (takePictureIntent != null) {
                        intent_array = new Intent[]{takePictureIntent};
                    } else {
                        intent_array = new Intent[0];
                    }

                    Intent chooser_intent = new Intent(Intent.ACTION_CHOOSER);
                    chooser_intent.putExtra(Intent.EXTRA_INTENT, content_intent_parent);
                    chooser_intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.fl_chooser));
                    chooser_intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intent_array);

                    startActivityForResult(chooser_intent, sm_file_req);
                    return true;

                } else {
                    smart_request_permission();
                    return false;
                }
            }

            public void onProgressChanged(WebView view, int progress) {

                smart_progress_bar.setProgress(progress);
                // The bar is reset at 100 so it empties once loading completes.
                if (progress == 100) {

                    smart_progress_bar.setProgress(0);
                }

            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setTitle(R.string.app_name);
                builder.setMessage(message)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                final AlertDialog dialog = builder.create();
                dialog.show();
                // Confirming at once lets page JavaScript continue without waiting for the OK
                // button, which does nothing.
                result.confirm();
                return true;
            }
        });

        ComponentSmartWebView.loadUrl(URL_TO_LOAD + "/?appinfo=" + Uri.encode(appinfo));
    }

    /**
     * The formatted date only prefixes the name; createTempFile makes a new empty file in the
     * app's external pictures directory with a unique generated middle part.
     */
    private File create_image() throws IOException {
        String file_name = "file_" + new SimpleDateFormat("yyyy_mm_ss").format(new Date()) + "_";
        File storage_directory = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(file_name, ".jpg", storage_directory);
    }

    @Override
    public void onBackPressed() {

        // Back steps through the WebView history first and leaves the activity only when there is
        // no history left.
        if (ComponentSmartWebView != null && ComponentSmartWebView.canGoBack()) {
            ComponentSmartWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private class SmartWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            // The loader view is hidden and the WebView shown after each finished page.
            findViewById(R.id.loaderwebview).setVisibility(View.GONE);
            findViewById(R.id.SmartWebView).setVisibility(View.VISIBLE);
            // It runs on every finished page, so the location request repeats for as long as the
            // permission is missing.
            if (enable_geolocation && !smart_check_permission(location_perm)) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, location_perm);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The scheme checks run before the host check.
            if (url.startsWith("tel:")) {
                // Every branch returns true, so the WebView never navigates by itself; in-app
                // links are loaded through view.loadUrl.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                return true;
            } else if (url.startsWith("out:")) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.replaceFirst("out:",""))));
                return true;
            } else if (url.startsWith("mailto:")) {
                startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
                return true;
            } else if (is_app_url(url)) {
                view.loadUrl(url);
                return true;
            } else {
                // Any other scheme or host goes to an external app, and a missing handler is only
                // logged.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    Log.e(TAG, "No activity to open link", e);
                }
                return true;
            }
        }

        private boolean is_app_url(String url) {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            String app_host = Uri.parse(URL_TO_LOAD).getHost();
            if (scheme == null || host == null || app_host == null) {
                return false;
            }
            if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
                return false;
            }
            String h = host.toLowerCase();
            String a = app_host.toLowerCase();
            return h.equals(a) || h.endsWith("." + a);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final Window window = MainActivity.this.getWindow();
                final View decorView = window.getDecorView();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(MainActivity.this.getResources().getColor(R.color.status_bar_offline));
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
            // The status bar switches to the offline colour and the bundled offline.html replaces
            // the failed page.
            ComponentSmartWebView.loadUrl("file:///android_asset/offline.html");
        }
    }

    /**
     * Codes: 1 location, 2 write storage, 3 camera, 4 read storage; any other code returns false.
     * From Android 11 on, both storage codes count as granted, so code 2 returns true on API 30
     * even without the permission.
     */
    public boolean smart_check_permission(int permission) {

        boolean granted = true;

        switch (permission) {

            case location_perm:

                granted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

                break;

            case file_perm:

                granted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;

                break;

            case 3:

                granted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

                break;

            case 4:

                granted = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;

                break;

            default:
                return false;

        }

        return granted;

    }

    /**
     * Requests only what is missing, always under request code file_perm, even for a camera-only
     * request; if storage and camera are both granted, nothing is requested.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void smart_request_permission() {

        String[] smart_perm_list = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

        if (!smart_check_permission(file_perm) && !smart_check_permission(3)) {

            ActivityCompat.requestPermissions(this, smart_perm_list, file_perm);

        } else if (!smart_check_permission(file_perm)) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, file_perm);

        } else if (!smart_check_permission(3)) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, file_perm);
        }
    }

}
