/*
 * Keeps at most one USB MIDI-streaming connection for the Cordova app and turns notes, lights and
 * key presses into USB-MIDI packets and app-local broadcasts. onCreate builds the web view,
 * registers usbReceiver for attach, detach and permission broadcasts, then tries every device
 * already present; openPiano claims the first audio MIDI-streaming interface that has bulk IN and
 * OUT endpoints, asking for permission first when needed. Outgoing messages pass through
 * writeMIDI, and a daemon reader thread per connection turns incoming packets into key broadcasts.
 * The volatile connection field is the shared state: non-null means a piano is open, and
 * closePiano nulls it to stop both writes and the reader.
 */
package com.pridatia.android;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import org.apache.cordova.CordovaActivity;

import java.nio.ByteBuffer;

/**
 * Hosts the Cordova web view and keeps the USB MIDI piano's connection: the plugins ask it for the
 * piano's status, send notes and key lights through it, and hear its keys and its coming and going
 * through the ZWWY_MIDIKEY_LISTENER and ZWWY_MIDIDEV_LISTENER broadcasts.
 */
public class MainActivity extends CordovaActivity {
    private static final String MIDIKEY_LISTENER = "ZWWY_MIDIKEY_LISTENER";
    private static final String MIDIDEV_LISTENER = "ZWWY_MIDIDEV_LISTENER";
    /**
     * Used both as the broadcast the permission PendingIntent delivers and as an action in
     * usbReceiver's filter, so the answer comes back to the same receiver.
     */
    private static final String USB_PERMISSION = "com.pridatia.android.USB_PERMISSION";
    // The USB audio subclass of MIDI streaming interfaces
    private static final int MIDI_STREAMING = 3;
    // Key lights are the piano's notes sent again on these channels
    private static final int RIGHT_HAND_LIGHT = 1;
    private static final int LEFT_HAND_LIGHT = 2;

    /**
     * piano, midiInterface and midiOut are written only inside the synchronized openPiano and
     * closePiano.
     */
    private UsbManager usbManager = null;
    private UsbDevice piano = null;
    private UsbInterface midiInterface = null;
    private UsbEndpoint midiOut = null;
    /**
     * Volatile because writeMIDI and the reader thread read it without the lock; openPiano writes
     * it last, so a thread that sees it non-null also sees midiOut.
     */
    private volatile UsbDeviceConnection connection = null;

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        // Attach broadcasts and granted-permission broadcasts both lead to openPiano; a denied
        // permission is ignored, and a detach only closes when it is the open piano.
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                if (device != null && device.equals(piano)) {
                    closePiano();
                }
            } else if (!USB_PERMISSION.equals(intent.getAction())
                    || intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                openPiano(device);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The web view is made before the page loads, so the page finds NotificationClient
        init();
        ((WebView) appView.getEngine().getView()).addJavascriptInterface(new clientNotificationCenter(this, appView), "NotificationClient");
        loadUrl(launchUrl);

        this.usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        IntentFilter intentFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        intentFilter.addAction(USB_PERMISSION);
        // The export flag only exists from API 33; older versions take the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(this.usbReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(this.usbReceiver, intentFilter);
        }
        // Devices plugged in before launch send no attach broadcast, so they are tried here;
        // openPiano ignores all but the first one that connects.
        for (UsbDevice device : this.usbManager.getDeviceList().values()) {
            openPiano(device);
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(this.usbReceiver);
        closePiano();
        super.onDestroy();
    }

    public boolean getPianoConnectedStatus() {
        // True only between a successful openPiano and the next closePiano.
        return this.connection != null;
    }

    public boolean sendMIDIMessage(boolean isNoteOn, int noteID, int velocity, boolean isSendLight, boolean isLeftHand) {
        // Example: note on, note 60, velocity 100, left hand gives 90 3C 64 92 3C 64; without the
        // light only the first three bytes are sent, and the note itself is always on channel 0.
        int status = isNoteOn ? 0x90 : 0x80;
        int light = status | (isLeftHand ? LEFT_HAND_LIGHT : RIGHT_HAND_LIGHT);
        byte[] midi = {(byte) status, (byte) noteID, (byte) velocity, (byte) light, (byte) noteID, (byte) velocity};
        return writeMIDI(midi, isSendLight ? 6 : 3);
    }

    /**
     * midi_lights is MIDI channel messages in hex, three bytes each, such as "913C7F".
     */
    public boolean sendMIDILight(String midi_lights) {
        // Each message is six hex characters, so "913C7" is refused before any byte is sent.
        if (midi_lights.length() % 6 != 0) {
            return false;
        }
        byte[] midi = new byte[midi_lights.length() / 2];
        for (int i = 0; i < midi.length; i++) {
            // Character.digit gives -1 for anything that is not a hex digit, in either case.
            int high = Character.digit(midi_lights.charAt(2 * i), 16);
            int low = Character.digit(midi_lights.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return false;
            }
            // Example: '9' and '1' give 9 << 4 | 1 = 0x91.
            midi[i] = (byte) (high << 4 | low);
        }
        return writeMIDI(midi, midi.length);
    }

    /**
     * Runs on the reader thread; the result is always true.
     */
    public boolean receiveMIDIMessage(String command, UsbDevice device, int cable, int channel, int noteID, int velocity) {
        Intent intent = midiIntent(MIDIKEY_LISTENER, command, device);
        intent.putExtra("CABLE", cable);
        intent.putExtra("CHANNEL", channel);
        intent.putExtra("NOTE_ID", noteID);
        intent.putExtra("VELOCITY", velocity);
        sendBroadcast(intent);
        return true;
    }

    private Intent midiIntent(String action, String command, UsbDevice device) {
        Intent intent = new Intent(action);
        // Limits delivery to this app's own receivers.
        intent.setPackage(getPackageName());
        intent.putExtra("COMMAND", command);
        if (device != null) {
            intent.putExtra("DEVICE_ID", device.getDeviceId());
            intent.putExtra("DEVICE_NAME", device.getDeviceName());
        }
        return intent;
    }

    // Sends the first length bytes of midi, three-byte messages, as USB-MIDI event packets on cable 0
    private boolean writeMIDI(byte[] midi, int length) {
        // Read once so a concurrent closePiano cannot null it between the check and the transfer.
        UsbDeviceConnection conn = this.connection;
        if (conn == null) {
            return false;
        }
        // Four packet bytes for each three-byte message; bytes past a multiple of three are
        // dropped, so length 6 gives 8 bytes.
        byte[] packets = new byte[length / 3 * 4];
        for (int i = 0; i < length / 3; i++) {
            // The header keeps cable 0 in its high nibble and the status's high nibble as the code
            // index: 0x90 gives 0x09, and the mask clears the sign bits of the negative byte.
            packets[4 * i] = (byte) ((midi[3 * i] >> 4) & 0x0F);
            System.arraycopy(midi, 3 * i, packets, 4 * i + 1, 3);
        }
        // Succeeds only if every packet byte was sent within the 1000 ms timeout.
        return conn.bulkTransfer(this.midiOut, packets, packets.length, 1000) == packets.length;
    }

    private synchronized void openPiano(UsbDevice device) {
        // Returns while a connection exists, so a second device is never opened.
        if (device == null || this.connection != null) {
            return;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (intf.getInterfaceClass() != UsbConstants.USB_CLASS_AUDIO || intf.getInterfaceSubclass() != MIDI_STREAMING) {
                continue;
            }
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int j = 0; j < intf.getEndpointCount(); j++) {
                UsbEndpoint endpoint = intf.getEndpoint(j);
                // Only bulk endpoints count; when there are several in one direction, the last one
                // wins.
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = endpoint;
                } else {
                    out = endpoint;
                }
            }
            if (in == null || out == null) {
                continue;
            }
            // Asks for access and stops here; the granted USB_PERMISSION broadcast calls openPiano
            // again with the same device.
            if (!this.usbManager.hasPermission(device)) {
                Intent permission = new Intent(USB_PERMISSION).setPackage(getPackageName());
                // FLAG_MUTABLE lets the system add the device and granted extras that usbReceiver
                // reads.
                this.usbManager.requestPermission(device, PendingIntent.getBroadcast(this, 0, permission, PendingIntent.FLAG_MUTABLE));
                return;
            }
            UsbDeviceConnection conn = this.usbManager.openDevice(device);
            // Passing true forces the claim even if a kernel driver holds the interface.
            if (conn == null || !conn.claimInterface(intf, true)) {
                return;
            }
            // Fields are set before connection so writers that see the connection also see its
            // endpoint.
            this.piano = device;
            this.midiInterface = intf;
            this.midiOut = out;
            this.connection = conn;
            // One request on the IN endpoint, reused by the reader for every read.
            UsbRequest request = new UsbRequest();
            request.initialize(conn, in);
            startReader(conn, request, in.getMaxPacketSize(), device);
            sendBroadcast(midiIntent(MIDIDEV_LISTENER, "ATTACHED", device));
            return;
        }
    }

    private synchronized void closePiano() {
        UsbDeviceConnection conn = this.connection;
        if (conn == null) {
            return;
        }
        // Nulled before closing so the reader loop and writeMIDI stop at their next check.
        this.connection = null;
        conn.releaseInterface(this.midiInterface);
        conn.close();
        sendBroadcast(midiIntent(MIDIDEV_LISTENER, "DETACHED", this.piano));
        this.piano = null;
    }

    // Reads the piano's keys until the connection is closed or the device is gone
    private void startReader(final UsbDeviceConnection conn, final UsbRequest request, final int size, final UsbDevice device) {
        Thread reader = new Thread(new Runnable() {
            public void run() {
                // Comparing with its own conn also ends this thread if a later connection replaces
                // it.
                while (connection == conn) {
                    // A new buffer each time: the zeros after what was read are skipped as padding
                    ByteBuffer buffer = ByteBuffer.allocate(size);
                    // requestWait blocks until a queued request completes; anything other than
                    // this request, or a failed queue, ends the loop.
                    if (!request.queue(buffer, buffer.capacity()) || conn.requestWait() != request) {
                        break;
                    }
                    byte[] data = buffer.array();
                    // Each four-byte USB-MIDI packet: cable in the header's high nibble, code
                    // index in its low nibble. Example 19 91 3C 5A gives cable 1, channel 1, note
                    // 60, velocity 90; zero padding has code 0 and is skipped.
                    for (int i = 0; i + 3 < data.length; i += 4) {
                        int code = data[i] & 0x0F;
                        int velocity = data[i + 3] & 0x7F;
                        if (code == 0x9 || code == 0x8) {
                            // A note on with velocity 0 is reported as NOTE_OFF.
                            receiveMIDIMessage(code == 0x9 && velocity > 0 ? "NOTE_ON" : "NOTE_OFF", device,
                                    (data[i] >> 4) & 0x0F, data[i + 1] & 0x0F, data[i + 2] & 0x7F, velocity);
                        }
                    }
                }
                request.close();
            }
        }, "MIDI reader");
        // Daemon, so a reader blocked in requestWait does not keep the process alive.
        reader.setDaemon(true);
        reader.start();
    }
}
