package cloud.lornevia.quranwadialyamani;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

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
    public final void a() {

        // The preference manager exists only after super.onCreate. Calling this earlier would have
        // nothing to inflate into.
        if (this.a == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        final PreferenceScreen pref = this.a.a(this.d_3, this.b());
        final Preference oldPref = this.a.c;

        // added new preferencescreen data to preferencemanager
        boolean result = false;
        // The screen is swapped, and the old one is released, only when the inflated screen
        // differs from the current one.
        if (pref != oldPref) {
            final PreferenceManager preferenceManager = this.a;
            if (preferenceManager.c != null) {
                preferenceManager.c.l();
            }
            preferenceManager.c = pref;
            result = true;
        }

        if (result) {
            if (pref != null) {
                this.b = true;
                // The bind message is posted only once, even when this runs repeatedly before it
                // is handled.
                if (this.c && !this.e.hasMessages(1)) {
                    this.e.obtainMessage(1).sendToTarget();
                }
            }
        }

        // Obtain a reference to the "Default Play Mode" ListPreference.
        this.playModePreference = (ListPreference) b().c(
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
        this.playModePreference.a((CharSequence) this.playModePreference.f().toString());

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
        final Preference preference = this.a(key);

        // If this is one of our ListPreferences, then update
        // the displayed summary to its current value.
        if (preference instanceof ListPreference) {
            final ListPreference listPreference = (ListPreference) preference;
            preference.a(listPreference.f());
        }
    }

}
