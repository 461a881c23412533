// Stands in for Play services' Drive query (play-services-drive, not served): titles are all it filters on.
package com.google.android.gms.drive.query;

public class SearchableField {
    /**
     * A plain string here, where Play services has a typed metadata field.
     */
    public static final String TITLE = "title";
}
