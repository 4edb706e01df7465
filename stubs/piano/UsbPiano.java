// Stand-in for the USB MIDI piano, a device that can't be had here. It is compiled with the tests
// only: a USB device with one MIDI-streaming interface (bulk IN and OUT), plugged in and out as the
// system would, that reads what the app wrote to it and presses its keys.
package piano;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

public class UsbPiano {
    public static final int MAX_PACKET_SIZE = 64;
    public final UsbDevice device;

    public UsbPiano() {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, MAX_PACKET_SIZE, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, MAX_PACKET_SIZE, 0);
        UsbInterface midi = new UsbInterface(1, 0, "MIDI", UsbConstants.USB_CLASS_AUDIO, 3, 0);
        midi.setEndpoints(new Parcelable[] {in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "MIDI", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {midi});
        this.device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "Stand-in", "Piano", "1.0",
                new UsbConfiguration[] {configuration}, null, false, false, true, false, false).build(new IUsbSerialReader.Default());
    }

    // Plugs the piano in with the app's permission
    public void plugIn() {
        shadowOf(usbManager()).addOrUpdateUsbDevice(this.device, true);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
    }

    public void unplug() {
        shadowOf(usbManager()).removeUsbDevice(this.device);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
    }

    // All that the app has written to the OUT endpoint since the last read
    public byte[] written(Activity app) throws IOException {
        ShadowUsbDeviceConnection connection = shadowOf(connection(app));
        byte[] data = new byte[connection.getOutgoingDataStream().available()];
        connection.readOutgoingData(data);
        return data;
    }

    // USB-MIDI packets on the IN endpoint, in one zero padded buffer
    public void send(Activity app, int... packet) {
        byte[] buffer = new byte[MAX_PACKET_SIZE];
        for (int i = 0; i < packet.length; i++) {
            buffer[i] = (byte) packet[i];
        }
        shadowOf(connection(app)).writeIncomingData(buffer);
    }

    private static UsbDeviceConnection connection(Activity app) {
        return ReflectionHelpers.getField(app, "connection");
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    private void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, this.device));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
