/*
 * Holds process-wide state shared by the activity, tasks and dialogs: the USB device object, the
 * current GPX data, the format preferences, the service flag and the last device position data.
 * onCreate sets up file logging, analytics and the crash handler before creating the other
 * objects. It assigns the static instance last, so instance is null until onCreate has finished.
 */
package com.melvato.GarminExchanger;

import android.app.Application;

import melvato.garmin.GarminUsb;
import melvato.garmin.PositionData;
import melvato.geo.gpx.GpxFile;
import melvato.tools.Analytics;
import melvato.tools.AppLog;

import java.io.File;

public class MyApplication extends Application {
    GarminUsb garmin;
    GpxFile gpx = new GpxFile();
    GeoFormatPrefs settings;
    boolean serviceRunning=false;
    PositionData deviceState=new PositionData();
    static MyApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.defaultTag="garmin";
        File logDir = getExternalFilesDir("log/");
        // mkdirs makes sure the log directory exists before the log files are opened in it.
        logDir.mkdirs();

        AppLog.initFileLog(logDir.getPath() + "/garmin%g.log", 2, 1024);
        AppLog.initExceptionLog(logDir.getPath() + "/exception%g.log", 2, 50);
        Analytics.init(MyApplication.this, "UA-XXXXXXXX-X", "YOUR_APP_KEY");
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        settings = new GeoFormatPrefs(this);
        garmin = GarminUsb.getInstance(this);
        instance=this;
    }

    @Override
    public void onTerminate() {
        garmin.close();
        super.onTerminate();
    }

}
