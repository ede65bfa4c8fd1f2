// Stand-in for the phone's USB host service (a UsbDeviceConnection), not rebuilt here: bulk reads
// take the plugged GarminDevice's output.
package host;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** A connection to the plugged GarminDevice. */
@Implements(UsbDeviceConnection.class)
public class ShadowGarminUsbConnection {
    /** The request queued last. */
    volatile UsbRequest queued;
    private boolean closed;

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return true;
    }

    /** Closes it: the device has one connection less. */
    @Implementation
    protected void close() {
        GarminDevice d = GarminDevice.plugged();
        if (d != null && !closed)
            d.connections--;
        closed = true;
    }

    /** Reads the next chunk of the device's output, waiting up to timeout ms; else -1. */
    @Implementation
    protected int bulkTransfer(UsbEndpoint ep, byte[] buffer, int length, int timeout) {
        GarminDevice d = GarminDevice.plugged();
        // Any OUT endpoint gives -1 and sends nothing; the real bulkTransfer writes the buffer to
        // an OUT endpoint.
        return d != null && ep.getDirection() != 0 ? d.read(buffer, length, timeout) : -1;
    }

    /** Returns the request queued last, once (null if none). */
    @Implementation
    protected UsbRequest requestWait() {
        UsbRequest r = queued;
        queued = null;
        return r;
    }
}
