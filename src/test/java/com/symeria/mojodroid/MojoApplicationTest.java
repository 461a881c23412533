package com.symeria.mojodroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.symeria.athena.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MojoApplicationTest {

    @Test
    public void hostCreatesTheManifestsApplicationWithItsResources() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MojoApplication);
        assertEquals("Mojo Reporter", RuntimeEnvironment.getApplication().getString(R.string.app_name));
        BaseApplication.setActivityVisibility("SetupActivity", true);
        assertTrue(BaseApplication.isActivityVisible("SetupActivity"));
    }
}
