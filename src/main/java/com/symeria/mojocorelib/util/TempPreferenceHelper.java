/*
 * Stores an item id and an image file name in a preference file named temp.prefs, using the base
 * class's read and write helpers. Each call to with builds a new helper around the given context,
 * and every instance reports the same preference name.
 */
package com.symeria.mojocorelib.util;

import android.content.Context;

import com.symeria.athena.preferences.BasePreferenceHelper;

public class TempPreferenceHelper extends BasePreferenceHelper {

    private Context appContext;

    public static TempPreferenceHelper with(Context context) {
        return new TempPreferenceHelper(context);
    }

    private TempPreferenceHelper(Context context) {
        // A null context fails here at once, not on the first read or write.
        if (context == null) {
            throw new IllegalStateException("Context can not be null!");
        }
        appContext = context;
    }

    @Override
    protected String getAppPreferenceName() {
        return "temp.prefs";
    }

    private static final String PREF_ITEM_ID = "pref.item_id";

    /**
     * The id is written as a long and read back by getItemId under the same key.
     */
    public void setItemId(long id) {
        putLongPref(appContext, PREF_ITEM_ID, id);
    }

    public long getItemId() {
        return getLongPref(appContext, PREF_ITEM_ID);
    }

    private static final String PREF_IMAGE_FILENAME = "pref.image_filename";

    public void setPrefImageFilename(String filename) {
        putStringPref(appContext, PREF_IMAGE_FILENAME, filename);
    }

    public String getPrefImageFilename() {
        return getStringPref(appContext, PREF_IMAGE_FILENAME);
    }

}
