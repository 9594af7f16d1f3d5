/*
 * Tests the preferences activity under Robolectric. One test checks that the toolbar serves as the
 * action bar, with the preferences title and an up button that finishes the activity. The other
 * checks that the default play mode list stores the chosen mode, which getDefaultPlayMode reads
 * back, and that its summary follows the value only while the activity is resumed.
 */
package cloud.lornevia.quranwadialyamani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.ListPreference;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void opensWithToolbarTitleAndUpThatFinishes() {
        // setupActivity takes the activity through create, start and resume.
        PodcastPreferences activity = Robolectric.setupActivity(PodcastPreferences.class);
        ActionBar actionBar = activity.getSupportActionBar();
        assertNotNull(actionBar);
        // The activity's toolbar field holds the view from its layout.
        assertSame(activity.findViewById(R.id.toolbar), activity.toolbar);
        assertEquals(activity.getString(R.string.options_menu_preferences), actionBar.getTitle());
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        MenuItem up = new RoboMenuItem(android.R.id.home);
        // Selecting the home item finishes the activity.
        activity.onOptionsItemSelected(up);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void choosingPlayModeStoresItAndUpdatesSummary() {
        // With nothing stored yet, the default play mode is STREAM.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(RuntimeEnvironment.getApplication()));

        ActivityController<PodcastPreferences> controller =
                Robolectric.buildActivity(PodcastPreferences.class).setup();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
                controller.get().getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference list = (ListPreference) fragment.findPreference(PodcastPreferencesFragment.PREF_DEFAULT_PLAY_MODE);
        // The summary shows the entry text of the stored value.
        assertEquals("Stream", list.getSummary().toString());

        list.setValue(PlayMode.DOWNLOAD.name());
        assertEquals("Download", list.getSummary().toString());
        // setValue stores the mode name, which getDefaultPlayMode reads back as the enum.
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(controller.get()));

        // Paused, the summary is no longer kept in step; resumed, it is read again.
        controller.pause();
        list.setValue(PlayMode.STREAM.name());
        assertEquals("Download", list.getSummary().toString());
        controller.resume();
        assertEquals("Stream", list.getSummary().toString());
    }
}
