/*
 * Checks that UpdatesPreferenceHelper reports -1 for the last app version and the last update
 * check before either is stored, and that stored values reach both a later instance and the shared
 * preferences file itself.
 */
package com.symeria.athena.preferences;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.symeria.mojocorelib.util.UpdatesPreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BasePreferenceHelperTest {

    @Test
    public void unsetVersionAndUpdateCheckReadAsMinusOneUntilStored() {
        Context context = RuntimeEnvironment.getApplication();
        UpdatesPreferenceHelper prefs = UpdatesPreferenceHelper.getInstance(context);
        // MojoNavActivity takes -1 as a first install and as never checked
        assertEquals(-1, prefs.getLastAppVersion());
        assertEquals(-1L, prefs.getLastUpdateCheck());

        prefs.setLastAppVersion(3070399);
        // Takes no argument, so the check below accepts the current time within 60 s.
        prefs.setLastUpdateCheck();
        UpdatesPreferenceHelper again = UpdatesPreferenceHelper.getInstance(context);
        assertEquals(3070399, again.getLastAppVersion());
        assertEquals(System.currentTimeMillis(), again.getLastUpdateCheck(), 60_000);
        // Reading with a default of 0 means a value missing from the file fails here instead of
        // passing.
        assertEquals(3070399, context.getSharedPreferences(UpdatesPreferenceHelper.PREFS_FILE, Context.MODE_PRIVATE)
                .getInt(UpdatesPreferenceHelper.PREF_LAST_APP_VERSION, 0));
    }
}
