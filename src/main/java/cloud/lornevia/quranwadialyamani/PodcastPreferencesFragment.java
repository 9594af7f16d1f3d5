package cloud.lornevia.quranwadialyamani;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * Shows the user preferences and keeps the summaries of its list preferences
 * in step with their selected values.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String PREF_DEFAULT_PLAY_MODE = "DEFAULT_PLAY_MODE";

    // The "Default Play Mode" ListPreference.
    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {

        // Inflate the preference screen into the preference manager made by super.onCreate.
        addPreferencesFromResource(R.xml.podcast_preferences);

        // Obtain a reference to the "Default Play Mode" ListPreference.
        this.playModePreference = (ListPreference) findPreference(
                PodcastPreferencesFragment.PREF_DEFAULT_PLAY_MODE);
    }

    @Override
    public void onPause () {

        // The listener is unregistered while paused and registered again in onResume, so summary
        // updates only run while the screen is visible.
        super.onPause();

        final SharedPreferences settings =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (settings != null) {
            settings.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Update the summary for the PlayMode ListPreference.
        this.playModePreference.setSummary(this.playModePreference.getEntry().toString());

        final SharedPreferences settings =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (settings != null) {
            settings.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences,
                                          final String key) {

        // Obtain the changed preference.
        final Preference preference = this.findPreference(key);

        // If this is one of our ListPreferences, then update
        // the displayed summary to its current value.
        if (preference instanceof ListPreference) {
            final ListPreference listPreference = (ListPreference) preference;
            preference.setSummary(listPreference.getEntry());
        }
    }

}
