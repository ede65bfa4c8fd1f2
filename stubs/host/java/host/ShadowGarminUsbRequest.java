// Stand-in for the phone's USB host service (a UsbRequest), not rebuilt here: a queued request
// hands its packet to the plugged GarminDevice.
package host;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;

/** An OUT request to the plugged GarminDevice. */
@Implements(UsbRequest.class)
public class ShadowGarminUsbRequest {
    @RealObject
    UsbRequest real;
    UsbDeviceConnection connection;

    @Implementation
    protected boolean initialize(UsbDeviceConnection conn, UsbEndpoint ep) {
        connection = conn;
        return true;
    }

    /** Hands the buffer's first length bytes to the device; requestWait then returns this. */
    @Implementation
    protected boolean queue(ByteBuffer buffer, int length) {
        GarminDevice d = GarminDevice.plugged();
        if (d == null || connection == null)
            return false;
        byte[] packet = new byte[length];
        ((ByteBuffer) buffer.duplicate().clear()).get(packet);
        // The device takes the packet before queue returns; the real UsbRequest transfers it
        // asynchronously.
        d.receive(packet);
        ((ShadowGarminUsbConnection) Shadow.extract(connection)).queued = real;
        return true;
    }

    @Implementation
    protected void close() {
    }
}
