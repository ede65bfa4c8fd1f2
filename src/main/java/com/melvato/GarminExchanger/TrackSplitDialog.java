/*
 * Splits one track into new tracks of at most a user-given number of points, appending them to the
 * same file and leaving the source track in place. setSource must be called before the dialog is
 * shown, since it picks the track, the file and the adapter to refresh. Save merges the points of
 * all segments into one list and cuts it into chunks, each becoming a new track with a single
 * segment.
 */
package com.melvato.GarminExchanger;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import melvato.geo.gpx.GpxFile;
import melvato.geo.gpx.GpxTrk;
import melvato.geo.gpx.GpxTrkSeg;
import melvato.geo.gpx.GpxWpt;

import java.util.ArrayList;

public class TrackSplitDialog extends DialogFragment {
    GpxTrk track;
    GpxFile file;
    BaseAdapter adapter;
    EditText maxPoints;

    void setSource(GpxFile file, int trackNum, BaseAdapter adapter) {
        track = file.trks.get(trackNum);
        this.file = file;
        this.adapter = adapter;
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        RelativeLayout v = (RelativeLayout) inflater.inflate(R.layout.trk_split_dlg, null);
        builder.setView(v);
        builder.setTitle("Optimize track");
        final Button saveButton = (Button) v.findViewById(R.id.btSave);
        maxPoints = (EditText) v.findViewById(R.id.maxpoints);

        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int pointsPerTrack;
                // an empty, non-numeric or non-positive count splits nothing and the dialog stays
                try {
                    pointsPerTrack = Integer.parseInt(maxPoints.getText().toString());
                } catch (NumberFormatException e) {
                    return;
                }
                if (pointsPerTrack < 1)
                    return;
                // seg and newTrk hold the chunk being filled; a chunk is added to the file only
                // when the next one starts or after the loop.
                GpxTrkSeg seg = null;
                GpxTrk newTrk = null;
                ArrayList<GpxWpt> sourcePnts = new ArrayList<>();
                // Segments are merged, so the source's segment breaks are lost, and the new tracks
                // hold the same point objects as the source.
                for (GpxTrkSeg s : track.segs)
                    sourcePnts.addAll(s.pnts);
                // split the points into new tracks of at most pointsPerTrack points each
                for (int i = 0; i < sourcePnts.size(); i++) {
                    // Starts a new chunk every pointsPerTrack points: 250 points with a count of
                    // 100 give tracks of 100, 100 and 50.
                    if (i % pointsPerTrack == 0 || seg == null) {
                        if (newTrk != null)
                            file.trks.add(newTrk);
                        newTrk = new GpxTrk();
                        seg = new GpxTrkSeg();
                        newTrk.segs.add(seg);
                        // Every earlier chunk is already in file.trks when the next one is named,
                        // so uniqueName is called with all previous chunks present.
                        newTrk.name = TrackUtils.uniqueName(file, track.name + "#", 1);
                    }
                    seg.pnts.add(sourcePnts.get(i));
                }
                // Adds the last chunk; a track with no points adds nothing but still refreshes the
                // list and closes.
                if (newTrk != null)
                    file.trks.add(newTrk);
                adapter.notifyDataSetChanged();
                dismiss();
            }

        });
        return builder.create();
    }
}
