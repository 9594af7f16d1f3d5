/*
 * Checks that the episode list expands the feed on its first start and saves the result, and that
 * it loads that saved playlist on the next start instead of expanding again. The test rewrites one
 * title in the saved file between the two starts, so only a list loaded from the file can show it.
 * A tap then opens the episode screen, which must show the rewritten title and its "n of N"
 * position.
 */
package cloud.lornevia.quranwadialyamani;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EpisodeListTest {

    private Podcast23983 list;

    /** Job 1: the feed's episodes, expanded and saved on the first start, loaded on the next; a tap opens one. */
    @Test
    public void listsTheFeedThenOpensTheTappedEpisode() throws Exception {
        assertEquals(Arrays.asList("Episode 1", "Episode 2", "Episode 3"), start());
        // Podcast23983_playlist.dat is the playlist file written by the first start; editing it is
        // the only way "Saved 3" can reach the screen.
        File saved = list.getFileStreamPath("Podcast23983_playlist.dat");
        // Reads the file as UTF-8 and writes it back with "Episode 3" replaced by "Saved 3",
        // leaving the rest of the file unchanged.
        Files.write(saved.toPath(), new String(Files.readAllBytes(saved.toPath()), UTF_8)
                .replace("Episode 3", "Saved 3").getBytes(UTF_8));

        assertEquals(Arrays.asList("Episode 1", "Episode 2", "Saved 3"), start());
        // Position 2 is the third row, so the episode screen must read "3 of 3".
        shadowOf((ListView) list.findViewById(R.id.episode_list)).performItemClick(2);
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast23983_Episode.class.getName(), opened.getComponent().getClassName());
        Podcast23983_Episode episode = Robolectric.buildActivity(Podcast23983_Episode.class, opened).setup().get();
        assertEquals("Saved 3", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
        assertEquals("3 of 3", ((TextView) episode.findViewById(R.id.track_text)).getText().toString());
    }

    /** Starts the list in a new process and returns the titles it shows. */
    private List<String> start() throws Exception {
        Host host = new Host();
        // A fresh Host per call stands in for a new process, so the second start cannot reuse the
        // first start's playlist from memory.
        list = Robolectric.buildActivity(Podcast23983.class).setup().get();
        host.idle();
        ListView view = list.findViewById(R.id.episode_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < view.getCount(); i++) {
            titles.add((String) view.getItemAtPosition(i));
        }
        return titles;
    }
}
