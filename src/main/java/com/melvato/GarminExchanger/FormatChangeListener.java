/*
 * Edits the name, description, coordinates and symbol of one waypoint in a dialog, either an
 * existing entry of a shared list or a new one that is appended on save. init must be called
 * before the dialog is shown, because onCreateDialog reads the list, the index and the host dialog
 * to fill the fields. Every key event in the four text fields reruns validate, which shows a hint
 * in the host's coordinate format and enables Save only while both coordinates pass. The format
 * and symbol pickers open as further dialogs that are handed this editor. Save writes the fields
 * into the waypoint, refreshes the adapter and dismisses.
 */
package com.melvato.GarminExchanger;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import melvato.garmin.SymbolTable;
import melvato.geo.gpx.GpxWpt;

import java.util.ArrayList;

public class FormatChangeListener extends DialogFragment implements OnKeyListener {

    EditText nameField;
    EditText descField;
    EditText latField;
    EditText lonField;
    Button cancelButton;
    Button saveButton;
    Button formatButton;
    ImageButton iconButton;
    TextView warningText;

    /**
     * The list being edited, shared with the host; index picks the entry, and a negative index
     * means a new waypoint that is appended on save.
     */
    ArrayList<GpxWpt> waypoints;
    int index;
    BaseAdapter adapter;
    WaypointListDialog parentDialog;
    /**
     * Symbol code that Save turns into the waypoint's sym name; it stays 0 only until
     * onCreateDialog sets it through setSymbolCode.
     */
    int symbolCode = 0;

    /**
     * Returns the input pattern shown in the warning for a Location format constant; any other
     * value gives "???".
     */
    String getFormatHint(final int geoFormat) {
        switch (geoFormat) {
            case Location.FORMAT_DEGREES:
                return "hdd.ddddd";
            case Location.FORMAT_MINUTES:
                return "hddd°mm.mmm (or hddd:mm:mmm)";
            case Location.FORMAT_SECONDS:
                return "hddd°mm\'ss.s (or hddd:mm:ss.s)";
        }

        return "???";
    }

    /**
     * Longitude is checked first and latitude second, so when both are wrong the latitude message
     * is the one shown. Save is clickable only while both fields pass, and the warning line is
     * hidden rather than removed so the layout does not shift.
     */
    void validate() {
        String status = null;
        if (!CoordinateFormat.isValidCoordinate(lonField.getText().toString()))
            status = "Wrong longitude, " + getFormatHint(parentDialog.geoFormat);
        if (!CoordinateFormat.isValidCoordinate(latField.getText().toString()))
            status = "Wrong latitude, " + getFormatHint(parentDialog.geoFormat);

        if (status == null) {
            warningText.setVisibility(View.INVISIBLE);
            saveButton.setEnabled(true);
        } else {
            warningText.setVisibility(View.VISIBLE);
            warningText.setText(status);

            saveButton.setEnabled(false);
        }
    }

    /**
     * Uses iconButton, so it works only after onCreateDialog has inflated the layout; the code is
     * kept so that Save can map it back to a symbol name.
     */
    public void setSymbolCode(int code) {
        symbolCode = code;
        iconButton.setImageResource(SymbolResources.getSymbolResId(getActivity(), symbolCode));
    }

    /**
     * Returning false leaves the key for the field to handle as usual; the listener only triggers
     * revalidation.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        validate();
        return false;
    }

    /**
     * With a waypoint, shows its stored coordinates in the host's current format. With null,
     * rereads whatever the fields hold and rewrites it in that format, so text that does not parse
     * becomes whatever parseCoordinateOrZero yields.
     */
    void fillFields(GpxWpt wpt) {
        if (wpt != null) {
            latField.setText(CoordinateFormat.formatLatitude(wpt.lat, parentDialog.geoFormat));
            lonField.setText(CoordinateFormat.formatLongitude(wpt.lon, parentDialog.geoFormat));
        } else {
            double lat = CoordinateFormat.parseCoordinateOrZero(latField.getText().toString());
            double lon = CoordinateFormat.parseCoordinateOrZero(lonField.getText().toString());

            latField.setText(CoordinateFormat.formatLatitude(lat, parentDialog.geoFormat));
            lonField.setText(CoordinateFormat.formatLongitude(lon, parentDialog.geoFormat));
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The layout carries its own Cancel and Save buttons, so no builder buttons are set and
        // each handler dismisses the dialog itself.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        RelativeLayout v = (RelativeLayout) inflater.inflate(R.layout.wpt_edit_dlg, null);
        builder.setView(v);
        builder.setTitle("Waypoint Properties");
        nameField = (EditText) v.findViewById(R.id.editWptName);
        descField = (EditText) v.findViewById(R.id.editWptDescr);
        latField = (EditText) v.findViewById(R.id.editWptLat);
        lonField = (EditText) v.findViewById(R.id.editWptLon);
        warningText = (TextView) v.findViewById(R.id.txtWptEditWarning);
        // Name and description fields are listened to as well, so any key in the dialog rechecks
        // the coordinates.
        latField.setOnKeyListener(this);
        lonField.setOnKeyListener(this);
        nameField.setOnKeyListener(this);
        descField.setOnKeyListener(this);

        iconButton = (ImageButton) v.findViewById(R.id.imgWptEdit);
        cancelButton = (Button) v.findViewById(R.id.btWptEditCancel);
        saveButton = (Button) v.findViewById(R.id.btWptEditSave);
        formatButton = (Button) v.findViewById(R.id.btWptFormat);

        // The format picker is handed both the host dialog and this editor; the hints and
        // formatting here always read the host's geoFormat.
        formatButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CoordinateFormatDialog formatDialog = new CoordinateFormatDialog();
                formatDialog.setHostAndListener(parentDialog, FormatChangeListener.this);
                formatDialog.show(getActivity().getFragmentManager(), "aa");
            }
        });
        iconButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SymbolPickerDialog symbolDialog = new SymbolPickerDialog();
                symbolDialog.setEditor(FormatChangeListener.this);
                symbolDialog.show(getActivity().getFragmentManager(), "aa");
            }
        });

        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                GpxWpt w;
                // A new waypoint is created only here and appended after its fields are set, so a
                // cancelled dialog never changes the list.
                if (index < 0)
                    w = new GpxWpt();
                else
                    w = waypoints.get(index);
                w.name = nameField.getText().toString();
                w.cmt = descField.getText().toString();
                // The single description field feeds both cmt and desc; on opening it is filled
                // from getText.
                w.desc = w.cmt;
                // Save can only be clicked after validate accepted both fields, so these parses
                // see text that passed isValidCoordinate.
                w.lat = CoordinateFormat.parseCoordinateOrZero(latField.getText().toString());
                w.lon = CoordinateFormat.parseCoordinateOrZero(lonField.getText().toString());
                w.sym = SymbolTable.getSymbolName(symbolCode);
                if (index < 0)
                    waypoints.add(w);
                parentDialog.clearChanged();
                // The adapter reads the same list object, so notifying it is enough to show the
                // edited or appended entry.
                adapter.notifyDataSetChanged();
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // An existing entry fills every field and maps its sym name to a code; a new one starts
        // with empty text and the default symbol.
        if (index >= 0) {
            GpxWpt waypoint = waypoints.get(index);
            nameField.setText(waypoint.name);
            descField.setText(waypoint.getText());
            fillFields(waypoint);
            setSymbolCode(SymbolTable.getSymbolCode(waypoint.sym));
        } else
            setSymbolCode(SymbolTable.DEFAULT_SYMBOL_CODE);

        // Run once at creation so that Save starts in the right state before the first key is
        // pressed.
        validate();

        return builder.create();
    }


    /**
     * Must be called before the dialog is shown; any negative index opens it for a new waypoint.
     */
    void init(ArrayList<GpxWpt> waypoints, int index, BaseAdapter adapter, WaypointListDialog parentDialog) {
        this.waypoints = waypoints;
        this.index = index;
        this.adapter = adapter;
        this.parentDialog = parentDialog;
    }
}
