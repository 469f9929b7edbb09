/*
 * Connects to a nearby Bluetooth server to pay with the stored card. It shows a web page with a
 * "waiting" text overlay and a progress dialog, starts Bluetooth discovery, and collects found
 * devices in deviceList through the broadcast receiver. The findServer thread tries an RFCOMM
 * connection with the fixed service UUID on each collected device and keeps rescanning until one
 * connects. The reader thread then opens the streams and starts the writer, which sends the card
 * id. Reading stops when a reply contains "200" or when onDestroy closes the socket.
 */
package com.veltevio.apppod.mmcard.popeyes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class BTClientActivity extends Activity {

    /**
     * Preference key for the card id; it must equal the key ConsumerActivity saves it under.
     */
    private static final String CARD_ID = "card_id";

    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private BluetoothSocket socket;
    private InputStream is;
    private OutputStreamWriter os;
    /**
     * Loop condition for the reader and writer threads; onDestroy clears it after closing the
     * streams.
     */
    private boolean CONTINUE_READ_WRITE = true;
    /**
     * Set by findServer only after a connection succeeds and the receiver has been unregistered
     * there; onDestroy relies on this.
     */
    private BluetoothDevice remoteDevice = null;

    BluetoothAdapter adapter = null;
    List<BluetoothDevice> deviceList = null;
    /**
     * Service record UUID the server must advertise; createRfcommSocketToServiceRecord looks it up
     * on each device.
     */
    UUID uuid = UUID.fromString("4e5d48e0-75df-11e3-981f-0800200c9a66");
    ProgressDialog pd = null;
    TextView txtView;
    LinearLayout ll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webview = new WebView(this);
        setContentView(webview);
        webview.setWebViewClient(new BTClientWebViewClient());
        webview.getSettings().setJavaScriptEnabled(true);
        webview.loadUrl("http://www.loyalty-portal.example/view_mod_homepage.jsp?id=479");

        ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams txtViewlayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        txtView = new TextView(this);
        txtView.setText("Waiting for merchant to update.");

        // Stays up until the reader sees a success reply or onDestroy cancels it.
        pd = ProgressDialog.show(BTClientActivity.this, "", "Please wait, your transaction is being processed...", true);
        pd.setCancelable(true);
        pd.show();

        txtViewlayoutParams.setMargins(40, 50, 40, 0);
        ll.addView(txtView,txtViewlayoutParams);
        // The text layout is added as a child of the WebView, so it is drawn over the page.
        webview.addView(ll);

        // Register BT Discovery Receiver
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // Both actions add EXTRA_DEVICE to the list, so a device reported by both is added twice
        // and tried twice.
        filter.addAction(BluetoothDevice.ACTION_UUID);
        registerReceiver(discoveryResult, filter);
        Log.e("Register BT Receiver",
                discoveryResult.toString());

        // Initialize Bluetooth adapter
        adapter = BluetoothAdapter.getDefaultAdapter();
        Log.e("BT Adapter",
                adapter.getName() + ":" + adapter.isEnabled() + ":" + adapter.isDiscovering());
        // If Bluetooth is off, the user is asked to turn it on, and onActivityResult restarts
        // discovery once they accept.
        if(!adapter.isEnabled()){
            Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBT, REQUEST_ENABLE_BT);
        }

        // Stop BT Discovery if still running
        if(adapter!=null && adapter.isDiscovering()){
            adapter.cancelDiscovery();
        }

        // Start BT Discovery
        adapter.startDiscovery();

        // The receiver runs on the main thread, so no broadcast is delivered before onCreate
        // returns and this list exists. The copy-on-write list lets findServer iterate a snapshot
        // while the receiver keeps adding.
        deviceList = new CopyOnWriteArrayList<BluetoothDevice>();
        new Thread(findServer).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Discovery can only start once Bluetooth is on
        if(requestCode==REQUEST_ENABLE_BT && resultCode==RESULT_OK){
            adapter.startDiscovery();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        pd.cancel();
        if(socket!=null){
            try {
                // is and os are assigned together in reader, so checking is also covers os.
                if(is!=null){
                    is.close();
                    os.close();
                }
                socket.close();
                Log.e("Closing","is/os and socket");
                // Closing the socket makes a blocked read in reader throw IOException, which ends
                // that thread.
                CONTINUE_READ_WRITE = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(adapter!=null){
            adapter.cancelDiscovery();
        }
        // The receiver is still registered only when no device connected, because findServer
        // unregisters it on success.
        if(remoteDevice==null){
            unregisterReceiver(discoveryResult);
        }
    }

    private BroadcastReceiver discoveryResult = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e("TrackingFlow","Action"+action);
            deviceList.add(
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        }
    };

    private Runnable findServer = new Runnable() {
        @Override
        public void run() {
            try {
                // Iterates a snapshot, so devices found after this pass starts are tried on the
                // next pass.
                for(BluetoothDevice rDevice : deviceList) {
                    try {
                        Log.e("DeviceName", rDevice.getName());
                        socket = rDevice.createRfcommSocketToServiceRecord(uuid);
                        Log.e("Is socket connected:",String.valueOf(socket.isConnected()));
                        // Blocks until connected or throws; a device without the service record
                        // fails here and is handled below.
                        socket.connect();
                        Log.e("Conected:","unregister receiver");
                        unregisterReceiver(discoveryResult);
                        remoteDevice = rDevice;
                        Log.e("Found:","starting reader");
                        new Thread(reader).start();
                        break;
                    } catch (Exception e) { // uuid did not match
                        Log.e("NO UUID MATCH:","waiting for other device");
                        // Closes the failed socket before the next device reuses the field.
                        try { socket.close(); } catch (Exception ce) { }
                    }
                }
                // With no connection yet and the activity still open, a new thread rescans the
                // list, which may have grown; this repeats with no pause.
                if(remoteDevice==null && !isFinishing()) {
                    new Thread(findServer).start();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    };
    private Runnable reader = new Runnable() {
        @Override
        public void run() {

            // Starting the read/write thread
            try {
                Log.e("TrackingFlow","Connected...");

                // Streams are set before the writer starts because the writer uses os.
                os= new OutputStreamWriter(socket.getOutputStream());
                is = socket.getInputStream();
                Log.e("TrackingFlow","Before writer");

                new Thread(writer).start();

                Log.e("TrackingFlow","After writer start:"+CONTINUE_READ_WRITE);
                while(CONTINUE_READ_WRITE){

                    Log.e("TrackingFlow","Reading...");
                    int bufferSize = 1024;
                    byte[] buffer = new byte[bufferSize];
                    StringBuilder sb = new StringBuilder();
                    // A read of 4 bytes builds a string from the first 3. A full 1024-byte buffer
                    // whose last byte is nonzero means more follows, so the inner loop keeps
                    // reading. A read of -1 leaves sb empty.
                    int bytesRead = is.read(buffer);
                    if(bytesRead!=-1) {
                        String result = "";
                        while (bytesRead == bufferSize && buffer[bufferSize - 1] != 0) {
                            result = result + new String(buffer, 0, bytesRead-1);
                            bytesRead = is.read(buffer);
                        }
                        result = result + new String(buffer, 0, bytesRead-1);
                        sb.append(result);
                    }
                    Log.e("TrackingFlow","Read: " + sb.toString());

                    // Any reply containing "200" ends the session. The toast and dialog dismissal
                    // are posted to the UI thread, and finishing leads to onDestroy, which closes
                    // the socket.
                    if(sb.toString().contains("200")) {
                        // close the connection
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(BTClientActivity.this, "Transaction completed successfully", Toast.LENGTH_LONG).show();
                                pd.cancel();
                            }
                        });
                        BTClientActivity.this.finish();
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    private Runnable writer = new Runnable() {
        @Override
        public void run() {
            // Send Card ID
            SharedPreferences preferences = getSharedPreferences(ConsumerActivity.class.getSimpleName(), Context.MODE_PRIVATE);
            long cardId = preferences.getLong(CARD_ID,0);
            // Both paths end in break, so the body runs once; card id 42 is sent as "cardid=42#".
            while(CONTINUE_READ_WRITE){
                try {
                    Log.e("Write", "cardid:" + cardId);
                    os.write("cardid=" + cardId+"#");
                    // OutputStreamWriter buffers, so flush pushes the text onto the socket.
                    os.flush();
                } catch (Exception e){
                    e.printStackTrace();
                    break;
                }
                break;
            }
        }
    };

    /**
     * Keeps followed links inside this WebView instead of an outside browser.
     */
    private class BTClientWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

}
