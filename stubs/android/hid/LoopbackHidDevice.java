/*
 * Stand-in for the USB HID device: as the shadow of UsbDeviceConnection, each report written to
 * the OUT endpoint comes back on a later IN transfer.
 */
package android.hid;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(UsbDeviceConnection.class)
public class LoopbackHidDevice extends ShadowUsbDeviceConnection {
    private final BlockingQueue<byte[]> reports = new LinkedBlockingQueue<>();

    /** Plugs in the device that MainActivity looks for by default. */
    public static UsbDevice plugIn(Context context) {
        return plugIn(context, 0x120B, 0x8207, 0x81, 0x01);
    }

    /** Plugs in a device, with permission, whose interface 0 has endpoints at these addresses. */
    public static UsbDevice plugIn(Context context, int vendorId, int productId, int... addresses) {
        UsbInterface hid = new UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(Arrays.stream(addresses).mapToObj(address ->
                new UsbEndpoint(address, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)).toArray(Parcelable[]::new));
        UsbConfiguration configuration = new UsbConfiguration(1, "HID", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {hid});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/" + vendorId + "/" + productId,
                vendorId, productId, 0, 0, 0, "Loopback", "HID", "1.0",
                new UsbConfiguration[] {configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Default() {});
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            // The written report is not sent to any device; it is queued, so the next IN transfer
            // on any IN endpoint returns exactly these bytes.
            reports.add(Arrays.copyOf(buffer, length));
            return length;
        }
        try {
            // A timeout of 0 makes poll return at once, so an IN transfer with nothing queued
            // gives -1 immediately, unlike Android's bulkTransfer, where 0 means wait without
            // limit.
            byte[] report = reports.poll(timeout, TimeUnit.MILLISECONDS);
            if (report == null) {
                return -1;
            }
            int received = Math.min(length, report.length);
            System.arraycopy(report, 0, buffer, 0, received);
            return received;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }
}
