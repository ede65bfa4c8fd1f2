// Stand-in for the phone's USB host service (UsbManager), not rebuilt here: it lists the plugged
// GarminDevice and answers a permission request as the user would.
package host;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;

/** UsbManager with the plugged GarminDevice as its only device. */
@Implements(UsbManager.class)
public class ShadowGarminUsbManager {

    @Implementation
    protected HashMap<String, UsbDevice> getDeviceList() {
        HashMap<String, UsbDevice> list = new HashMap<>();
        GarminDevice d = GarminDevice.plugged();
        if (d != null)
            list.put(d.usb.getDeviceName(), d.usb);
        return list;
    }

    /** Grants, as the user does, then sends the PendingIntent with the answer. */
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi)
            throws PendingIntent.CanceledException {
        // Grants at once with no dialog; the real UsbManager asks the user and sends the
        // PendingIntent only once they answer.
        GarminDevice d = device(device);
        if (d != null)
            d.granted = true;
        pi.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, d != null && d.granted));
    }

    @Implementation
    protected boolean hasPermission(UsbDevice device) {
        GarminDevice d = device(device);
        return d != null && d.granted;
    }

    /** A connection to the device, or null without permission. */
    @Implementation
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        if (!hasPermission(device))
            return null;
        device(device).connections++;
        return new UsbDeviceConnection(device);
    }

    private static GarminDevice device(UsbDevice u) {
        GarminDevice d = GarminDevice.plugged();
        return d != null && d.usb.equals(u) ? d : null;
    }
}
