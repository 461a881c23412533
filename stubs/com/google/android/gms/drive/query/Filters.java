// Stands in for Play services' Drive query (play-services-drive, not served): titles are all it filters on.
package com.google.android.gms.drive.query;

public class Filters {

    public static Filter eq(String field, String value) {
        return new Filter(value);
    }
}
