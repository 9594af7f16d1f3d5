/*
 * Drives the app's launch path from end to end and prints what it sees rather than asserting it. A
 * launcher intent builds the episode list activity, and each row the list shows is printed with a
 * 1-based number. A click on the first row yields the intent the list started. That intent builds
 * the episode activity, whose title, track, description and status texts are printed.
 */
package cloud.lornevia.quranwadialyamani;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start on Robolectric's phone: launches the episode list as the launcher would, prints
 * the episodes it shows, opens the first and prints what the episode screen shows. Run it with
 * {@code mvn -q test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Podcast23983 list = Robolectric.buildActivity(Podcast23983.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Lets the host idle before the list is read, so work queued during setup has run before
        // the rows are counted.
        host.idle();
        ListView episodes = list.findViewById(R.id.episode_list);
        System.out.println("== " + list.getTitle());
        for (int i = 0; i < episodes.getCount(); i++) {
            System.out.println((i + 1) + ". " + episodes.getItemAtPosition(i));
        }

        shadowOf(episodes).performItemClick(0);
        // The click only records the intent the list started, and the test builds the episode
        // activity from that intent by hand, so the screen runs on exactly the extras the list put
        // there.
        Intent opened = shadowOf(list).getNextStartedActivity();
        ActivityController<Podcast23983_Episode> controller =
                Robolectric.buildActivity(Podcast23983_Episode.class, opened).setup();
        host.idle();
        Podcast23983_Episode episode = controller.get();
        System.out.println("== " + episode.getTitle());
        System.out.println(text(episode, R.id.title_text));
        System.out.println(text(episode, R.id.track_text));
        System.out.println(text(episode, R.id.description_text));
        System.out.println("Status: " + text(episode, R.id.status_text));
    }

    /**
     * Casts to TextView, so it fits only ids whose views are text views.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
