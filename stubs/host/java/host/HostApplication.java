package host;

import com.melvato.GarminExchanger.MyApplication;

import melvato.garmin.GarminUsb;

import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of starting the app: a phone starts it in a fresh process, while Robolectric
 * keeps static fields from test to test, so the Garmin singleton of the last run is dropped
 * first. Named as the application in robolectric.properties.
 */
public class HostApplication extends MyApplication {
    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(GarminUsb.class, "instance", null);
        super.onCreate();
    }
}
