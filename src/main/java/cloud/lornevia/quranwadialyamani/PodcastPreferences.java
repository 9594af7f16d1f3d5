package cloud.lornevia.quranwadialyamani;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * An activity hosting a {@link PodcastPreferencesFragment}.
 */
public class PodcastPreferences extends AppCompatActivity {

    /**
     * Falls back to STREAM when no value is stored. valueOf throws if the stored string is not a
     * PlayMode name.
     */
    public static PlayMode getDefaultPlayMode(final Context context) {

        PlayMode playMode = PlayMode.STREAM;

        final SharedPreferences settings =
                PreferenceManager.getDefaultSharedPreferences(context);

        if (settings != null) {
            playMode = PlayMode.valueOf(
                    settings.getString(PodcastPreferencesFragment.PREF_DEFAULT_PLAY_MODE,
                            PlayMode.STREAM.name()));
        }

        return playMode;

    }

    protected Toolbar toolbar;

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Load the layout resource that defines the UI for this activity.
        setContentView(R.layout.podcast_preferences_layout);

        // Display the preferences fragment.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        // Obtain a reference to our custom action bar
        // and set it to be the support ActionBar for this Activity.
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (this.toolbar != null) setSupportActionBar(this.toolbar);

        // Customise the Preferences ActionBar.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {

            actionBar.show();

            actionBar.setDisplayUseLogoEnabled(false);

            actionBar.setDisplayShowHomeEnabled(true);

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {

        // Close this activity when the home (Up) button is pressed.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }

        // The home item still reaches the superclass after finish.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {

        super.onStop();

        // Media control resources are released whenever this screen leaves the foreground.
        MediaControl.release(this);
    }

}
