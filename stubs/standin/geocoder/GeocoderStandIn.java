// Stands in for the geocoding service that android.location.Geocoder asks, which this host (Robolectric) lacks:
// it knows the places of places.csv beside this file (name; address; latitude; longitude). A position gets the
// address of the nearest place; a typed address gets the places whose name it holds, or that hold it.
package standin.geocoder;

import android.location.Address;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class GeocoderStandIn {
    private static final String PLACES_FILE = "stubs/standin/geocoder/places.csv";

    private GeocoderStandIn() {
    }

    /** The nearest place to the position. */
    public static List<Address> fromLocation(double latitude, double longitude, int maxResults) throws IOException {
        Address nearest = null;
        double best = Double.MAX_VALUE;
        for (Address place : places()) {
            double east = (place.getLongitude() - longitude) * Math.cos(Math.toRadians(latitude));
            double north = place.getLatitude() - latitude;
            if (east * east + north * north < best) {
                best = east * east + north * north;
                nearest = place;
            }
        }
        List<Address> found = new ArrayList<>();
        // At most the one nearest place is answered, whatever maxResults above one allows, whereas
        // a geocoding service may give several nearby addresses.
        if (nearest != null && maxResults > 0) {
            found.add(nearest);
        }
        return found;
    }

    /** The places whose name the text holds or that hold the text, ignoring case, in the file's order. */
    public static List<Address> fromLocationName(String text, int maxResults) throws IOException {
        String wanted = text.trim().toLowerCase(Locale.ROOT);
        List<Address> found = new ArrayList<>();
        for (Address place : places()) {
            String name = place.getFeatureName().toLowerCase(Locale.ROOT);
            if (found.size() < maxResults && !wanted.isEmpty() && (wanted.contains(name) || name.contains(wanted))) {
                found.add(place);
            }
        }
        return found;
    }

    private static List<Address> places() throws IOException {
        List<Address> places = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(PLACES_FILE), StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || line.trim().isEmpty()) {
                continue;
            }
            String[] fields = line.split(";");
            Address place = new Address(Locale.getDefault());
            place.setFeatureName(fields[0]);
            place.setAddressLine(0, fields[1]);
            place.setLatitude(Double.parseDouble(fields[2]));
            place.setLongitude(Double.parseDouble(fields[3]));
            places.add(place);
        }
        return places;
    }
}
