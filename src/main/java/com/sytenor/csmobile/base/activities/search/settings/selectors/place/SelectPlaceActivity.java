/*
 * Lets the user pick places from a tree, from countries downward, and returns the checked ids. It
 * follows the same pattern as category selection and adds two more ways to check places. An
 * autocomplete box checks the chosen suggestion and jumps to its level. A nearby dialog checks
 * every place within a radius of the device's last known location. Check state lives on shared
 * Place objects: start() resets it and pre-checks the given places, and Done or Back at the root
 * collects it. The nearby flow needs location permission first, and a grant answered with request
 * code 1 re-enters that flow through onRequestPermissionsResult.
 */
package com.sytenor.csmobile.base.activities.search.settings.selectors.place;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.sytenor.csmobile.base.core.Place;

import java.util.ArrayList;
import java.util.List;

import app.resources.LayoutIds;
import app.resources.ViewResIds;
import app.resources.CsMobileApp;

import app.billing.BillingActivity;

import app.data.CheckState;
import app.data.PermissionHelper;
import app.data.EventLog;

import selection.SelectionAdapter;
import places.PlaceSuggestAdapter;
import ui.UiHelper;

public class SelectPlaceActivity extends BillingActivity {

    /**
     * Filled in onCreate from the "preCheckedPlaces" extra, and null if the extra is absent.
     */
    private int[] preCheckedIds;

    /**
     * Clears every place mark in the repository, then checks the given ones, so the screen opens
     * showing only them. Their ids also go into the extra.
     */
    public static void start(Activity activity, int requestCode, List<Place> preChecked) {
        CsMobileApp.getInstance().getPlaceRepository().uncheckAll();

        int[] ids = new int[preChecked.size()];
        for (int i = 0; i < preChecked.size(); i++) {
            ids[i] = preChecked.get(i).getId();
            preChecked.get(i).setCheckedState(CheckState.CHECKED, true);
        }

        Intent intent = new Intent(activity, SelectPlaceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("preCheckedPlaces", ids);
        activity.startActivityForResult(intent, requestCode);
    }

    private Place currentPlace;

    private SelectionAdapter adapter;
    private TextView titleView;

    private ListView listView;
    private AutoCompleteTextView searchView;

    /**
     * Same rule as for categories. A CHECKED country yields only its own id, while a SEMI_CHECKED
     * country with two checked cities yields both city ids.
     */
    private static void collectCheckedIds(Place place, List<Integer> out) {
        if (place.getCheckState().equals(CheckState.CHECKED)) {
            out.add(place.getId());
        } else if (place.getCheckState().equals(CheckState.SEMI_CHECKED)) {
            for (Place p : place.getChildren()) {
                collectCheckedIds(p, out);
            }
        }
    }

    private int[] getCheckedIds() {
        List<Integer> checked = new ArrayList<>();
        List<Place> places = CsMobileApp.getInstance().getPlaceRepository().getRootPlaces();

        for (Place p : places) {
            collectCheckedIds(p, checked);
        }

        int[] ints = new int[checked.size()];
        for (int i = 0; i < checked.size(); i++) {
            ints[i] = checked.get(i);
        }
        return ints;
    }

    /**
     * Also hides the keyboard, since the search box may still hold focus.
     */
    public void OnToggleCheckedState(View view) {
        final Place item = (Place)view.getTag();
        item.toggleChecked();
        adapter.notifyDataSetChanged();

        UiHelper.hideKeyboard(this);
    }

    /**
     * view is not read, so onRequestPermissionsResult can call this with null.
     */
    public void btnSelectNearbyCitiesOnClick(View view) {
        // Before Android 12 the GPS and passive providers are read only with the fine permission.
        boolean hasPermission = PermissionHelper.ensurePermission(this, Build.VERSION.SDK_INT < 31 ? Manifest.permission.ACCESS_FINE_LOCATION : Manifest.permission.ACCESS_COARSE_LOCATION, 1,
                "We need the \"Location\" permission in order to see which locations are near to you.");

        // When ensurePermission reports false the flow stops here. A later grant with request code
        // 1 runs this method again.
        if (!hasPermission) {
            return;
        }

        // Only cached fixes are read and no update is requested, so the location may be old or
        // missing. GPS is tried first, then the passive provider.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        if (locationManager != null) {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            }
        }

        // Covers both a missing LocationManager and no cached fix from either provider.
        if (location == null) {
            EventLog.getInstance().error("Poor GPS signal. Please try again later.");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select nearby places");
        builder.setCancelable(true);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View dialogLayout = inflater.inflate(LayoutIds.SELECT_NEARBY_DIALOG, null, false);

        // The bar's progress is passed directly as the radius to findPlacesWithin.
        SeekBar seekBar = dialogLayout.findViewById(ViewResIds.SEEK_BAR);
        final TextView countText = dialogLayout.findViewById(ViewResIds.COUNT_TEXT);
        countText.setText("0");

        final TextView distanceText = dialogLayout.findViewById(ViewResIds.DISTANCE_TEXT);
        distanceText.setText("0");

        // location is reassigned above, so an effectively final copy is needed for the anonymous
        // listeners.
        final Location finalLocation = location;
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                distanceText.setText(String.valueOf(progress));
                List<Place> nearbyPlaces = CsMobileApp.getInstance().getPlaceRepository().findPlacesWithin(finalLocation, progress);
                countText.setText(String.valueOf(nearbyPlaces.size()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        builder.setPositiveButton("Select", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Re-queries at the bar's final position instead of reusing the last count, then
                // marks each match CHECKED.
                List<Place> nearbyPlaces = CsMobileApp.getInstance().getPlaceRepository().findPlacesWithin(finalLocation, seekBar.getProgress());
                for (Place place : nearbyPlaces) {
                    place.setCheckedState(CheckState.CHECKED, true);
                }
                adapter.notifyDataSetChanged();

                dialog.dismiss();
            }
        });

        builder.setView(dialogLayout);
        AlertDialog dialog = builder.create();

        // The dialog is shown through the dialogManager inherited from the base activity.
        dialogManager.show(dialog);
    }

    @Override
    public void onBackPressed() {
        if (currentPlace != null) {
            navigateTo(currentPlace.getParent(), currentPlace);
        } else {
            onDoneClick(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.SELECT_PLACE);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        PlaceSuggestAdapter<Place> suggestAdapter = new PlaceSuggestAdapter<>(
                this, CsMobileApp.getInstance().getPlaceRepository().getAllPlaces());

        // Null when the intent lacks the extra.
        preCheckedIds = getIntent().getIntArrayExtra("preCheckedPlaces");
        adapter = new SelectionAdapter(this, CsMobileApp.getInstance().getPlaceRepository().getRootPlaces());

        searchView = findViewById(ViewResIds.SEARCH_PLACE_INPUT);
        searchView.setAdapter(suggestAdapter);
        // A suggestion is checked only when UNCHECKED, so picking an already CHECKED or
        // SEMI_CHECKED place never clears it. The view then moves to the place's parent level, or
        // to the root when the parent is null, scrolled to the place.
        searchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                final Place place = suggestAdapter.getItem(position);
                if (place.getCheckState().equals(CheckState.UNCHECKED)){
                    place.setCheckedState(CheckState.CHECKED, true);
                }
                navigateTo(place.getParent(), place);
                UiHelper.hideKeyboard(SelectPlaceActivity.this);
            }
        });

        titleView = findViewById(ViewResIds.TITLE);
        listView = findViewById(ViewResIds.LIST);
        listView.setAdapter(adapter);

        currentPlace = null;
        navigateTo(null, null);

        UiHelper.initialize(this);
    }

    /**
     * Hides the keyboard before finishing, since the search box may still be focused.
     */
    public void onDoneClick(View view) {
        UiHelper.hideKeyboard(this);
        Intent intent = new Intent();
        intent.putExtra("resultObjectIds", getCheckedIds());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * The title uses getFullName for a place level and "Countries" at the root.
     */
    private void navigateTo(Place place, Place selected) {
        currentPlace = place;

        List<Place> items;
        if (currentPlace != null) {
            items = place.getChildren();
            adapter.setItems(items);
            titleView.setText(currentPlace.getFullName());

        } else {
            items = CsMobileApp.getInstance().getPlaceRepository().getRootPlaces();
            adapter.setItems(items);
            titleView.setText("Countries");
        }
        adapter.notifyDataSetChanged();

        if (selected != null) {
            int position = items.indexOf(selected);
            listView.setSelection(position);
        }
    }

    /**
     * Same as the category list, but the keyboard is hidden after moving down a level.
     */
    public void onItemClick(View view) {
        Place item = (Place)view.getTag();
        if (!item.getChildren().isEmpty()) {
            navigateTo(item, item.findCheckedChild());
            UiHelper.hideKeyboard(this);
        } else {
            OnToggleCheckedState(view);
        }
    }

    /**
     * Up at the root only shows a toast and stays open. The keyboard is hidden either way.
     */
    public void onUpClick(View view) {
        if (currentPlace != null) {
            navigateTo(currentPlace.getParent(), currentPlace);
        } else {
            Toast.makeText(this, "This is the top level.", Toast.LENGTH_SHORT).show();
        }

        UiHelper.hideKeyboard(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 1 is handled. A denial or an empty result array, as when the request
        // is cancelled, does nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Re-runs the nearby flow with a null view, which that method does not read.
                    btnSelectNearbyCitiesOnClick(null);
                }
                return;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }
}
