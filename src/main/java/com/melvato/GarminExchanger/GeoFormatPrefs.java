/*
 * Stores the coordinate display format as an int in the app's default shared preferences under
 * "GEO_FORMAT", returning Location.FORMAT_DEGREES until one is saved; commit writes synchronously.
 */
package com.melvato.GarminExchanger;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

public class GeoFormatPrefs {
    private boolean enabled=true;
    private SharedPreferences prefs;

    public GeoFormatPrefs(Context context){
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setGeoFormat(int v){
        prefs.edit().putInt("GEO_FORMAT",v).commit();
    }
    public void setEnabled(boolean v){
        enabled=v;
    }

    public int getGeoFormat(){
        return prefs.getInt("GEO_FORMAT",Location.FORMAT_DEGREES);
    }
}
