/*
 * Hosts the main loyalty portal page in a WebView, with a progress bar, and passes the stored
 * consumer and card ids in the URL. The WebView client watches finished page addresses. An address
 * with "#BT_PAY" opens BTClientActivity. An address with "auth" yields cid and cardid from its
 * query string, saves them, and starts GCM registration when Play Services is present and no valid
 * registration id is stored. registerInBackground gets the id from GCM off the main thread, posts
 * it to the backend, and only then stores it with the app version. All values live in one
 * preferences file that BTClientActivity also reads.
 */
package com.veltevio.apppod.mmcard.popeyes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ConsumerActivity extends Activity {
    WebView webview;
    ProgressBar progressBar;

    LinearLayout ll;
    private static final Logger log = Logger.getLogger(ConsumerActivity.class.getName());

    // GCM sender ID (project number).
    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    Context context;
    GoogleCloudMessaging gcm;

    String regid;

    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Stored next to the registration id so that getRegistrationId can drop an id saved under
     * another app version.
     */
    private static final String PROPERTY_APP_VERSION = "app_version";
    /**
     * Must match the key BTClientActivity uses to read the card id.
     */
    private static final String CARD_ID = "card_id";
    private static final String CONSUMER_ID = "consumer_version";
    /**
     * Request code for the Play Services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    long mid = 1158L;
    /**
     * cid and cardid stay 0 until loaded from preferences in onCreate or parsed from an auth page
     * address.
     */
    long cid = 0;
    long cardid=0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must come before setContentView, or the framework throws.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);

        context = getApplicationContext();

        progressBar = findViewById(R.id.progressBar1);

        SharedPreferences prefs = getGcmPreferences(context);
        webview = findViewById(R.id.webView1);
        webview.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // Shows the bar when a new load starts below 100 and hides it again at 100.
                if(progress < 100 && progressBar.getVisibility() == ProgressBar.GONE){
                    progressBar.setVisibility(ProgressBar.VISIBLE);
                }
                progressBar.setProgress(progress);
                if(progress == 100) {
                    progressBar.setVisibility(ProgressBar.GONE);
                }
            }
        });
        webview.setWebViewClient(new HelloWebViewClient());
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        // Missing ids read as 0, so a first run loads the page with cid=0&cardid=0.
        cid = prefs.getLong(CONSUMER_ID, 0);
        cardid = prefs.getLong(CARD_ID,0);
        if(cardid==0) {
            webview.loadUrl("https://www.loyalty-portal.example/bootstrapui/consumer_home_flip_new.jsp?mid=" + mid + "&cid=" + cid+"&cardid="+cardid);
        } else {
            webview.loadUrl("https://www.loyalty-portal.example/bootstrapui/consumer_home_flip_new.jsp?mid=" + mid + "&cid=" + cid+"&cardid="+cardid);
        }

    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                log.info("This device is not supported.");
                // Unrecoverable case closes the activity; both failure paths return false, so the
                // caller skips registration.
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Gets the current registration ID for application on GCM service.
     *
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGcmPreferences(context);

        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            log.info("Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            log.info("App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * One file holds the registration id, app version, consumer id and card id.
     */
    private SharedPreferences getGcmPreferences(Context context) {
        // The registration ID is persisted in shared preferences.
        return getSharedPreferences(ConsumerActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void registerInBackground() {
        AsyncTask<Void, Void, String> regTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    // Usually already set by onPageFinished; it is created here if not.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    // register blocks on the network, so it runs in doInBackground. If it or the
                    // backend post throws IOException, storeRegistrationId is skipped, no id is
                    // saved, and the next auth page registers again.
                    regid = gcm.register(SENDER_ID);
                    msg = "Device registered, registration ID=" + regid;

                    // Send the registration ID to the server over HTTP.
                    sendRegistrationIdToBackend(regid);

                    // Persist the regID - no need to register again.
                    storeRegistrationId(context, regid);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            }
        };
        // executeOnExecutor exists only from Honeycomb on, where plain execute runs tasks one at a
        // time on a serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            regTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            regTask.execute();
        }
    }

    /**
     * Posts rid, mid and cid as a form. Only status 200 counts as success. Any other status throws
     * IOException with the reason phrase, and the catch blocks below pass it on to doInBackground.
     */
    private void sendRegistrationIdToBackend(String rid) throws IOException {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("http://www.loyalty-portal.example/registerdevice");
        try {
            // Add your data
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
            nameValuePairs.add(new BasicNameValuePair("rid", rid));
            log.info("RegId obtained.");
            nameValuePairs.add(new BasicNameValuePair("mid", Long
                    .toString(mid)));
            nameValuePairs.add(new BasicNameValuePair("cid", Long
                    .toString(cid)));
            log.info("CID:"+cid+":MID:"+mid);
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);
            StatusLine statusLine = response.getStatusLine();
            if(statusLine.getStatusCode() == HttpStatus.SC_OK){
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Reading the whole body consumes the entity so the client can release the
                // connection.
                response.getEntity().writeTo(out);
                out.close();
                log.info("Added device registration id.");
            } else{
                log.info("Error adding device registration id.");
                // Closes the connection.
                response.getEntity().getContent().close();
                throw new IOException(statusLine.getReasonPhrase());
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGcmPreferences(context);
        int appVersion = getAppVersion(context);
        log.info("Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously, which is acceptable here because this runs inside
        // doInBackground.
        editor.commit();
    }

    private class HelloWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String address) {

            log.info("ADDRESS:TAB2"+address);
            // Opens the Bluetooth payment screen for a page marked "#BT_PAY".
            if(address.contains("#BT_PAY")) {
                log.info("ADDRESS:TAB2" + address);
                Intent intent= new Intent(ConsumerActivity.this,BTClientActivity.class);
                ConsumerActivity.this.startActivity(intent);
            } else if(address.contains("auth")) {
                // For an address ending "auth?cid=12&cardid=34&x=1", the value starts after "cid="
                // and runs to the next "&", giving 12 and 34. The "&" search starts one character
                // in, so each value has at least one digit. Each value must be followed by "&", or
                // substring or parseLong throws.
                cid = Long.parseLong(address
                        .substring(address.indexOf("cid=") + 4, address.indexOf("&", address.indexOf("cid=") + 5)));
                cardid = Long.parseLong(address
                        .substring(address.indexOf("cardid=") + 7, address.indexOf("&", address.indexOf("cardid=") + 8)));
                final SharedPreferences prefs = getGcmPreferences(context);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong(CONSUMER_ID, cid);
                editor.putLong(CARD_ID,cardid);
                editor.commit();
                // Registers only when Play Services is available and no valid id is stored for
                // this app version.
                if (checkPlayServices()) {
                    gcm = GoogleCloudMessaging.getInstance(ConsumerActivity.this);
                    regid = getRegistrationId(context);
                    if (regid.isEmpty()) {
                        registerInBackground();
                    }
                } else {
                    log.info("No valid Google Play Services APK found.");
                }
            }
        }
    }
}
