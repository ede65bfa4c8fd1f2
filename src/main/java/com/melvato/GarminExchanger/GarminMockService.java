/*
 * Feeds positions from an external Garmin receiver into Android's location system by registering a
 * test provider under the "gps" name. A start command submits the single GpsFeedTask to an
 * executor, and the task repeatedly passes this service as the GarminCallback to
 * app.garmin.runNavigation. Each record reaching onRecord becomes a Location that is stored with a
 * status in the shared deviceState under its lock, pushed to the test provider, shown in an
 * ongoing notification and announced by an ACTION_SYNC broadcast. The loop ends on requestStop
 * from onDestroy, when the provider cannot be added, or once its pass counter exceeds 300; it then
 * removes the notification and the provider and clears serviceRunning.
 */
package com.melvato.GarminExchanger;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import melvato.garmin.GarminCallback;
import melvato.garmin.GarminFix;
import melvato.garmin.GarminSatteliteData;
import melvato.garmin.PositionData;
import melvato.tools.AppLog;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GarminMockService extends Service implements GarminCallback {

    MyApplication app;
    final String providerName = "gps";
    LocationManager locationManager;
    /**
     * Only feedTask is submitted in this class; onDestroy shuts the pool down.
     */
    ExecutorService executor = Executors.newFixedThreadPool(2);
    NotificationManager notificationManager;
    /**
     * One task per service instance, so the requestStop in onDestroy reaches the loop that
     * onStartCommand started.
     */
    GpsFeedTask feedTask = new GpsFeedTask();

    @Override
    public void onCreate() {
        app = (MyApplication) getApplication();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.debug("start service:" + startId);


        // The flag is cleared only at the end of GpsFeedTask.run, so a start command arriving
        // after a loop has ended launches a new one.
        if (!MyApplication.instance.serviceRunning) {
            // Set here on the main thread, so a second start command cannot start a second loop.
            MyApplication.instance.serviceRunning = true;
            executor.execute(feedTask);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Registers a test provider under the real "gps" name, so apps asking for GPS get these
     * positions. Without mock-location permission addTestProvider throws SecurityException, which
     * is logged here, and false is returned.
     */
    boolean startTestProvider() {
        try {
            // Registers every capability flag as false, with low power and fine accuracy.
            locationManager.addTestProvider(providerName, false, false, false, false, false, false, false, Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
            locationManager.setTestProviderEnabled(providerName, true);
            // The provider reports TEMPORARILY_UNAVAILABLE until onRecord receives a fix of 1 or
            // more.
            locationManager.setTestProviderStatus(providerName, LocationProvider.TEMPORARILY_UNAVAILABLE, null, System.currentTimeMillis());
            synchronized (MyApplication.instance.deviceState) {
                MyApplication.instance.deviceState.status = LocationProvider.TEMPORARILY_UNAVAILABLE;
            }
        } catch (Exception e) {
            AppLog.logException(e);
            return false;
        }
        return true;
    }

    /**
     * A provider that was never added makes these calls throw, which is only logged here.
     */
    void stopTestProvider() {
        try {
            locationManager.setTestProviderEnabled(providerName, false);
            locationManager.removeTestProvider(providerName);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    class GpsFeedTask implements Runnable {
        volatile boolean stopRequested = false;

        @Override
        public void run() {
            MyApplication.instance.serviceRunning = true;
            showToast("Garmin MOCK Service started!");

            // Counts passes of the loop, whether or not a read produced fixes.
            int counter = 0;
            // Without a test provider there is nothing to feed: the loop ends at once.
            if (!startTestProvider())
                stopRequested = true;

            String msgStop = "";

            while (true) {
                if (stopRequested) {
                    msgStop = "";
                    break;
                }

                // Publishing a null fix sets the shared status to OUT_OF_SERVICE with a
                // location that has no position.
                onRecord(null);

                // The loop goes on to the next step only after this call returns.
                app.garmin.runNavigation(GarminMockService.this);

                onRecord(null);
                // Sets the provider status directly and stores it, so the next onRecord pushes any
                // other status.
                locationManager.setTestProviderStatus(providerName, LocationProvider.TEMPORARILY_UNAVAILABLE, null, System.currentTimeMillis());
                synchronized (MyApplication.instance.deviceState) {
                    MyApplication.instance.deviceState.status = LocationProvider.TEMPORARILY_UNAVAILABLE;
                }

                // The stop flag is only checked between reads, which is why requestStop also
                // stops the device's reading loop.
                if (stopRequested) {
                    msgStop = "GPS Service stoped";
                    break;
                }

                SystemClock.sleep(1000L);
                // The counter is compared before it is incremented, so the break comes on the pass
                // where it was 301, the 302nd pass, after at least 301 one-second pauses.
                if (counter++ > 300) {
                    msgStop = "GPS Service stoped\nto many errors!";
                    break;
                }
            }

            AppLog.debug("Stop:" + msgStop);

            // The notification is cancelled first so it is not left showing once the provider is
            // gone.
            cancelStatusNotification();

            stopTestProvider();

            stopSelf();

            // Cleared before the broadcast, so receivers see the service as stopped.
            MyApplication.instance.serviceRunning = false;

            sendSyncBroadcast();

            showToast("Garmin MOCK Service stoped!");
        }

        /**
         * Called from onDestroy on the main thread; the volatile flag makes the change visible to
         * the executor thread.
         */
        public void requestStop() {
            stopRequested = true;
            app.garmin.stopRunning();
        }
    }

    @Override
    public void onDestroy() {
        feedTask.requestStop();
        app.garmin.stopRunning();
        // shutdown accepts no new tasks and does not interrupt the running loop, which ends
        // through the stop flag.
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * Sent after every record and once more when the loop ends, so listeners can reread
     * deviceState.
     */
    void sendSyncBroadcast() {
        Intent intent = new Intent();
        intent.setAction("ACTION_SYNC");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    @Override
    public void onRecord(GarminFix garminFix) {

        // Stays OUT_OF_SERVICE when garminFix is null.
        int locationStatus = LocationProvider.OUT_OF_SERVICE;

        Location mockLocation = new Location(providerName);
        mockLocation.setTime(System.currentTimeMillis());

        if (garminFix != null) {
            // A value the device left unset is null and is not set on the location.
            if (garminFix.latitude != null && garminFix.longitude != null) {
                mockLocation.setLatitude(garminFix.latitude);
                mockLocation.setLongitude(garminFix.longitude);
            }
            if (garminFix.altitude != null)
                mockLocation.setAltitude(garminFix.altitude);
            if (garminFix.positionError != null) {
                // The accuracy is half the reported error, e.g. a positionError of 10 gives 5.
                mockLocation.setAccuracy(garminFix.positionError.floatValue() / 2.0f);
            }

            if (garminFix.eastVelocity != null && garminFix.northVelocity != null) {
                // atan2 of east over north gives a compass bearing clockwise from north: east 1,
                // north 0 gives 90; east -1, north 0 gives -90, which the next step turns into
                // 270.
                double bearing = Math.atan2(garminFix.eastVelocity, garminFix.northVelocity) * 180 / Math.PI;
                if (bearing == Double.NaN) {
                    bearing = 0.0;
                }
                if (bearing < 0) {
                    bearing = bearing + 360;
                }

                mockLocation.setBearing((float) bearing);

                // The speed is the length of the velocity vector, e.g. east 3 and north 4 give 5;
                // refreshStatus multiplies it by 3.6 for display.
                mockLocation.setSpeed((float) Math.sqrt(garminFix.eastVelocity * garminFix.eastVelocity + garminFix.northVelocity * garminFix.northVelocity));
            }

            // makeComplete is a hidden API, so it is called through reflection. Where the platform
            // blocks it, the elapsed time set here still completes the location.
            mockLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            try {
                Location.class.getMethod("makeComplete").invoke(mockLocation);
            } catch (NoSuchMethodException e) {
                //nothing
            } catch (IllegalArgumentException e) {
                //nothing
            } catch (IllegalAccessException e) {
                //nothing
            } catch (InvocationTargetException e) {
                //nothing
            }

            // Fix 0 means no service, 1 means waiting, and any other value, negatives included,
            // falls to AVAILABLE.
            switch (garminFix.fix) {
                case 0:
                    locationStatus = LocationProvider.OUT_OF_SERVICE;
                break;
                case 1:
                    locationStatus = LocationProvider.TEMPORARILY_UNAVAILABLE;
                break;
                default:
                    locationStatus = LocationProvider.AVAILABLE;
                break;
            }
        }

        // deviceState is read from other threads; every access to its fields should hold this
        // lock.
        synchronized (MyApplication.instance.deviceState) {
            // Stored even for a null fix, so readers always find a Location with a current time.
            MyApplication.instance.deviceState.location = mockLocation;
        }

        // The provider status is pushed only when it changes, so deviceState.status must be
        // updated after this comparison.
        if (locationStatus != MyApplication.instance.deviceState.status) {
            locationManager.setTestProviderStatus(providerName, locationStatus, null, System.currentTimeMillis());
        }

		// Any other status comes only from a fix of 1 or more, so garminFix is not null here.
		if (locationStatus != LocationProvider.OUT_OF_SERVICE) {
			// Only a fix carrying both coordinates and an error estimate reaches the provider; any
			// other fix changes only the stored state and the status.
			if (garminFix.positionError != null && garminFix.latitude != null && garminFix.longitude != null) {
				locationManager.setTestProviderLocation(providerName, mockLocation);
			}
		}

        synchronized (MyApplication.instance.deviceState) {
            MyApplication.instance.deviceState.status = locationStatus;
        }

        // refreshStatus reads the status stored just above, so it must run after that assignment.
        refreshStatus();

        sendSyncBroadcast();
    }

    @Override
    public void onSatellites(ArrayList<GarminSatteliteData> satellites) {
        // satNum counts satellites with a PRN above 0, and fixType counts those among them with an
        // elevation above 0; e.g. PRN 5 at 30, PRN 7 at 0 and PRN 0 at 40 give 2 and 1.
        int satNum = 0, fixType = 0;

        for (GarminSatteliteData sat : satellites) {
            if (sat.prn > 0) {
                satNum++;
                if (sat.elevation > 0) {
                    fixType++;
                }
            }
        }

        AppLog.info("SatNum:" + fixType + " " + satNum);
        synchronized (MyApplication.instance.deviceState) {
            MyApplication.instance.deviceState.satelliteCount = satNum;
            MyApplication.instance.deviceState.fixType = fixType;
            // The list is kept as passed in, not copied.
            MyApplication.instance.deviceState.satellites = satellites;
        }
    }

    /**
     * Builds the notification text from deviceState under its lock and also stores it in
     * deviceState.message.
     */
    void refreshStatus() {
        String msgOut = "", msgOut2 = "";
        int satellitesFix;

        synchronized (MyApplication.instance.deviceState) {
            PositionData d = MyApplication.instance.deviceState;
            switch (d.status) {
                case LocationProvider.AVAILABLE:
                    // Accuracy is shown with no decimals and speed times 3.6, e.g. a speed of 5
                    // shows as 18.00.
                    msgOut = String.format(Locale.US, "Sat %d/%d %.0f Speed:%.2f", d.satelliteCount, d.fixType, d.location.getAccuracy(), (d.location.getSpeed() * 3.6));
                    msgOut2 = String.format(Locale.US, "Pos:%.4fx%.5f Alt:%.0f", d.location.getLatitude(), d.location.getLongitude(), d.location.getAltitude());
                break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    msgOut = String.format(Locale.US, "Sat %d/%d Wait gps ...", d.satelliteCount, d.fixType);
                break;
                default:
                    msgOut = "Wait GPS";
            }
            d.message = msgOut;
            // Only the AVAILABLE case fills the second line, so the other cases store a single
            // line.
            if (!msgOut2.isEmpty()) {
                d.message += "\n" + msgOut2;
            }

            satellitesFix = d.fixType;
        }

        // The notification is posted outside the lock, from the values copied while holding it.
        showStatusNotification(msgOut, msgOut2, satellitesFix);
    }

    /**
     * The third argument is shown as the notification's number; refreshStatus passes fixType.
     */
    void showStatusNotification(String msgOut, String msgOut2, int satellitesCount) {
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this);
        notification
                .setContentIntent(MainActivity.createReactivateIntent(this))
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(false)
                .setContentTitle(msgOut)
                .setContentText(msgOut2)
                .setOngoing(true)
                .setNumber(satellitesCount)
                .setWhen(System.currentTimeMillis());

        // Id 1 is shared with cancelStatusNotification, and each call replaces the previous
        // notification.
        notificationManager.notify(1, notification.build());
    }

    void cancelStatusNotification() {
        notificationManager.cancel(1);
    }

    void showToast(final String message) {
        // Posts to the main looper because it is called from the executor thread, where no Looper
        // is prepared for a Toast.
        Handler handler = new Handler(getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void start(Context context) {
        context.startService(new Intent(context, GarminMockService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, GarminMockService.class));
    }
}
