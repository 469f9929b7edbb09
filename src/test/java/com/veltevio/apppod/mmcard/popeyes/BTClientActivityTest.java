/*
 * Checks the Bluetooth payment screen end to end under Robolectric. A finished pay page in the
 * home WebView starts BTClientActivity. A found device then gets an RFCOMM socket, the saved card
 * id is written to it ended by '#', and a "200#" reply finishes the screen with a success toast.
 * The activity's background threads are watched by polling its private fields through reflection
 * and by scanning every thread's stack, and each wait is capped at a fixed number of 10 ms sleeps.
 * Bluetooth is switched on through the shadow adapter before an activity is built, except in the
 * test of the enable request.
 */
package com.veltevio.apppod.mmcard.popeyes;

import static com.veltevio.apppod.mmcard.popeyes.ConsumerActivityTest.pageFinished;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.app.Activity;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
        // The auth page carries cardid=34, which later comes back as the socket message
        // "cardid=34"; the next page, with #BT_PAY, is what must start BTClientActivity.
        pageFinished(home.webview, "http://www.loyalty-portal.example/auth?cid=12&cardid=34&x=1");
        pageFinished(home.webview, "http://www.loyalty-portal.example/bootstrapui/pay.jsp#BT_PAY");
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(BTClientActivity.class.getName(), started.getComponent().getClassName());

        BTClientActivity pay = Robolectric.buildActivity(BTClientActivity.class, started).setup().get();
        BluetoothDevice merchant = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(merchant).setName("Merchant");
        // An ACTION_FOUND broadcast with the device is how the activity learns of the merchant;
        // idling the main looper delivers it to the registered receiver.
        pay.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, merchant));
        shadowOf(Looper.getMainLooper()).idle();

        BluetoothSocket socket = null;
        // The socket field is set from another thread, so it is polled up to 500 times at 10 ms
        // (about 5 s) instead of being read once.
        for (int i = 0; i < 500 && socket == null; i++) {
            Thread.sleep(10);
            socket = ReflectionHelpers.getField(pay, "socket");
        }
        // Passing needs the device to hand back the same socket for the same UUID, so this shows
        // the activity connected to this device with its own uuid.
        assertSame(merchant.createRfcommSocketToServiceRecord(pay.uuid), socket);
        InputStream sent = shadowOf(socket).getOutputStreamSink();
        StringBuilder message = new StringBuilder();
        // '#' ends a message, so the payload is every byte written before it.
        for (int c = sent.read(); c != '#'; c = sent.read()) {
            message.append((char) c);
        }
        assertEquals("cardid=34", message.toString());

        // Answers as the merchant would; a 200 reply is expected to finish the activity and show
        // the success toast.
        shadowOf(socket).getInputStreamFeeder().write("200#".getBytes(StandardCharsets.US_ASCII));
        for (int i = 0; i < 500 && !pay.isFinishing(); i++) {
            Thread.sleep(10);
        }
        // Idling again runs whatever the finishing step posted to the main thread, so the toast
        // exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pay.isFinishing());
        assertEquals("Transaction completed successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stopsWritingWhenTheLinkFails() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BTClientActivity pay = Robolectric.buildActivity(BTClientActivity.class).setup().get();
        BluetoothDevice merchant = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        BluetoothSocket socket = merchant.createRfcommSocketToServiceRecord(pay.uuid);
        // Closing the sink before the device is found makes the activity's write to the socket
        // fail.
        shadowOf(socket).getOutputStreamSink().close();
        pay.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, merchant));
        shadowOf(Looper.getMainLooper()).idle();
        // The os field being set shows the writer got the output stream, so any write attempt has
        // had its chance.
        for (int i = 0; i < 500 && ReflectionHelpers.getField(pay, "os") == null; i++) {
            Thread.sleep(10);
        }
        assertFalse(stillRuns(pay, "writer"));
        // Gives input to any thread still reading the socket, so it is not left blocked once the
        // test ends.
        shadowOf(socket).getInputStreamFeeder().write("200#".getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void asksToTurnBluetoothOnThenSearchesUntilClosed() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With the adapter off, setup must ask the user to enable Bluetooth rather than search.
        shadowOf(adapter).setEnabled(false);
        ActivityController<BTClientActivity> controller = Robolectric.buildActivity(BTClientActivity.class).setup();
        BTClientActivity pay = controller.get();
        Intent enable = shadowOf(pay).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        adapter.cancelDiscovery(); // Robolectric's adapter starts discovery even while it is off
        shadowOf(adapter).setEnabled(true);
        // Granting the request is expected to start discovery; after finish and destroy, the
        // checks below show that the activity's receivers are unregistered and that its search
        // thread has ended.
        shadowOf(pay).receiveResult(enable, Activity.RESULT_OK, null);
        assertTrue(adapter.isDiscovering());

        pay.finish();
        controller.pause().stop().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
        assertFalse(stillRuns(pay, "findServer"));
    }

    /** Whether a thread still runs the activity's given runnable after a short wait. */
    private static boolean stillRuns(BTClientActivity pay, String runnable) throws InterruptedException {
        // The runnable's class name is searched for in the frames of every live thread. Samples
        // run every 10 ms, at most 200 times. A sighting resets the quiet count, and 10 quiet
        // samples in a row (about 100 ms) count as stopped. Example: if the thread is last seen at
        // sample 5, the count reaches 10 at sample 15 and the result is false. It is true only if
        // 200 samples never give 10 quiet in a row.
        String name = ReflectionHelpers.getField(pay, runnable).getClass().getName();
        int idle = 0;
        for (int i = 0; i < 200 && idle < 10; i++) {
            Thread.sleep(10);
            boolean running = false;
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (StackTraceElement frame : stack) {
                    running |= frame.getClassName().equals(name);
                }
            }
            idle = running ? 0 : idle + 1;
        }
        return idle < 10;
    }
}
