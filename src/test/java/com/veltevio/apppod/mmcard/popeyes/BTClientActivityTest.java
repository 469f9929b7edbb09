package com.veltevio.apppod.mmcard.popeyes;

import static com.veltevio.apppod.mmcard.popeyes.ConsumerActivityTest.pageFinished;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class BTClientActivityTest {

    @Test
    public void paysWithSavedCardOverBluetooth() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ConsumerActivity home = Robolectric.buildActivity(ConsumerActivity.class).setup().get();
        pageFinished(home.webview, "http://www.loyalty-portal.example/auth?cid=12&cardid=34&x=1");
        pageFinished(home.webview, "http://www.loyalty-portal.example/bootstrapui/pay.jsp#BT_PAY");
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(BTClientActivity.class.getName(), started.getComponent().getClassName());

        BTClientActivity pay = Robolectric.buildActivity(BTClientActivity.class, started).setup().get();
        BluetoothDevice merchant = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(merchant).setName("Merchant");
        pay.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, merchant));
        shadowOf(Looper.getMainLooper()).idle();

        BluetoothSocket socket = null;
        for (int i = 0; i < 500 && socket == null; i++) {
            Thread.sleep(10);
            socket = ReflectionHelpers.getField(pay, "socket");
        }
        InputStream sent = shadowOf(socket).getOutputStreamSink();
        StringBuilder message = new StringBuilder();
        for (int c = sent.read(); c != '#'; c = sent.read()) {
            message.append((char) c);
        }
        assertEquals("cardid=34", message.toString());

        shadowOf(socket).getInputStreamFeeder().write("200#".getBytes(StandardCharsets.US_ASCII));
        for (int i = 0; i < 500 && !pay.isFinishing(); i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pay.isFinishing());
        assertEquals("Transaction completed successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void asksToTurnBluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BTClientActivity pay = Robolectric.buildActivity(BTClientActivity.class).setup().get();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(pay).getNextStartedActivityForResult().intent.getAction());
    }
}
