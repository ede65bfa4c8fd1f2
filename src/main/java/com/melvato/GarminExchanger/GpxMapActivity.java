/*
 * Shows a newly created TrackMapFragment as the whole screen of an activity that callers open to
 * wait for a result.
 */
package com.melvato.GarminExchanger;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class GpxMapActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        TrackMapFragment fragment = new TrackMapFragment();
        // Replacing android.R.id.content makes the fragment fill the screen; on recreation a new
        // fragment replaces the restored one.
        ft.replace(android.R.id.content,fragment);
        ft.commit();
    }

    /**
     * The request code comes back to the caller's onActivityResult.
     */
    public static void startForResult(Activity activity,int startMapRequestCode){
        activity.startActivityForResult(new Intent(activity,GpxMapActivity.class),startMapRequestCode);
    }
}
