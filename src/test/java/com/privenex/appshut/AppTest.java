/*
 * Robolectric tests of the app's stored settings across simulated process restarts. A restart
 * clears the singletons and calls App.onCreate again on the same application, so whatever the
 * settings stored is all the new "process" has.
 */
package com.privenex.appshut;

import com.privenex.appshut.prefs.SettingsHelper;
import com.privenex.appshut.prefs.ThemeValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppTest extends AppTestCase {

    /**
     * A new process: the singletons are made again from what was stored.
     */
    void restartProcess() throws Exception {
        // Reuses the teardown, which waits for the serial executor and nulls the static
        // singletons, before onCreate builds them again.
        endProcess();
        ((App) RuntimeEnvironment.getApplication()).onCreate();
    }

    @Test
    public void theFirstRunStoresTheDefaultSettings() {
        // The first start has already run in App creation, so the first-time flag is already
        // false.
        assertFalse(App.settings().getFirstTime());
        assertEquals(ThemeValues.LIGHT, App.settings().getTheme());
        assertEquals("en", App.settings().getLanguage());
        // The stored version code equals the build's version code, which the test expects to be 1.
        assertEquals(1, App.settings().getVersionCode());
        assertFalse(App.settings().getIsAppUpgraded());
    }

    @Test
    public void laterStartsKeepTheSettingsAndANewVersionMarksTheUpgrade() throws Exception {
        App.settings().setTheme(ThemeValues.DARK);
        restartProcess();
        assertEquals(ThemeValues.DARK, App.settings().getTheme());
        // The stored and current versions match, so no upgrade is recorded.
        assertFalse(App.settings().getIsAppUpgraded());

        // Storing 0 makes the next start see an older stored version.
        App.settings().setVersionCode(0);
        restartProcess();
        // On start the stored version is replaced with the current one, the upgrade flag is set,
        // and the theme survives.
        assertEquals(1, App.settings().getVersionCode());
        assertTrue(App.settings().getIsAppUpgraded());
        assertEquals(ThemeValues.DARK, App.settings().getTheme());
    }

    @Test
    public void aSectionListsOnlyItsOwnKeys() {
        App.settings().setActionConsumed(3, true);
        // Adds a key whose section name starts with "3", to check that sections are not matched by
        // prefix.
        App.settings().setActionConsumed(31, true);

        // Only the consumed key of section "3" is listed, even though section "31" also exists.
        assertEquals(Arrays.asList(SettingsHelper.KEY_PREF_ACTION_CONSUMED), App.settings().getSubTags("3"));
        // The theme key has no sub-keys, so the result is empty.
        assertEquals(new ArrayList<String>(), App.settings().getSubTags(SettingsHelper.KEY_PREF_THEME));
    }
}
