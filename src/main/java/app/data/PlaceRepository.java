/*
 * Loads all places in case-insensitive name order, moves three places picked by exact name to the
 * front in a fixed order, indexes every place by id and links children to parents, so the tree can
 * be walked from getRootPlaces. findPlacesWithin filters the loaded places by distance from a
 * location. The getters return the live lists.
 */
package app.data;

import android.location.Location;

import com.sytenor.csmobile.base.core.Place;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Repository of place instances of the application.
 */
public class PlaceRepository {

    private List<Place> allPlaces = new ArrayList<>();
    private List<Place> rootPlaces = new ArrayList<>();

    private HashMap<Integer, Place> placesById = new HashMap<>();

    public List<Place> getAllPlaces() {
        return allPlaces;
    }

    public Place getPlace(int placeId) {
        return placesById.get(placeId);
    }

    public List<Place> getRootPlaces() {
        return rootPlaces;
    }

    /**
     * Results keep the order of getAllPlaces; the radius is given in miles and compared in meters.
     */
    public List<Place> findPlacesWithin(Location origin, int miles) {
        List<Place> matched = new ArrayList<>();

        for (Place place : allPlaces) {
            // A place with a zero latitude or a zero longitude is never matched.
            if (place.getLatitude() == 0 || place.getLongitude() == 0) {
                continue;
            }

            if (place.getId() == 2005) {
                System.out.print("asd");
            }

            Location placeLocation = new Location("");
            placeLocation.setLatitude(place.getLatitude());
            placeLocation.setLongitude(place.getLongitude());

            // distanceTo gives meters, so the radius is converted at 1609.344 meters per mile: a
            // 10-mile radius allows up to 16093.44 meters.
            if (origin.distanceTo(placeLocation) <= miles * 1609.344) {
                matched.add(place);
            }
        }

        return matched;
    }

    public void load(ConnectionSource connectionSource) throws SQLException {
        Dao dao = DaoManager.createDao(connectionSource, Place.class);

        List<Place> places = dao.queryBuilder().orderByRaw("lower(name) asc").query();

        // Slots 0 to 2 fix the front order wherever the names would sort, and matching is exact
        // and case-sensitive. A later place with the same special name replaces the earlier one in
        // its slot, and the replaced place is left out of allPlaces.
        Place[] specialPlaces = new Place[3];

        for (Place place : places) {
            if (place.getName().equals("united states")) {
                specialPlaces[0] = place;
            }
            else if (place.getName().equals("canada")) {
                specialPlaces[1] = place;
            }
            else if (place.getName().equals("UK")) {
                specialPlaces[2] = place;
            }
            else {
                allPlaces.add(place);
            }
        }

        int front = 0;
        for (int i = 0; i < specialPlaces.length; i++) {
            // Inserting at the next front index keeps the special places that exist in slot order
            // at the front.
            if (specialPlaces[i] != null) {
                // For example, if no place fills slot 0, canada goes to index 0 and UK to index 1.
                allPlaces.add(front++, specialPlaces[i]);
            }
        }

        // Roots are gathered after the reordering, so special places without a parent come first
        // among them.
        for (Place place : allPlaces) {
            placesById.put(place.getId(), place);

            if (!place.hasParent()) {
                rootPlaces.add(place);
            }
        }

        // A second pass is needed because a child can come before its parent in the list, so every
        // id must be mapped first.
        for (Place place : allPlaces) {
            if (!place.hasParent()) {
                continue;
            }

            Place parent = getPlace(place.getParentId());

            place.setParent(parent);
            parent.getChildren().add(place);
        }
    }

    public void uncheckAll() {
        for (Place place : allPlaces) {
            place.setCheckedState(CheckState.UNCHECKED, false);
        }
    }
}
