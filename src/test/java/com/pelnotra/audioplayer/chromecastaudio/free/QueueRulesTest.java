package com.pelnotra.audioplayer.chromecastaudio.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.pelnotra.audioplayer.chromecastaudio.free.MuzigridApplication.RepeatMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** The play queue's rules that playback rests on: the next item, rewind and add to queue. */
@RunWith(RobolectricTestRunner.class)
public class QueueRulesTest {

    /**
     * Every test uses the same application instance, so the queue is set up again before each one.
     */
    private final MuzigridApplication app = (MuzigridApplication) RuntimeEnvironment.getApplication();
    private MusicRetriever.Item a, b, c;

    private static MusicRetriever.Item item(String path) {
        // Only the path is set; it is all these queue rules need.
        MusicRetriever.Item item = new MusicRetriever.Item();
        item.path = path;
        return item;
    }

    private MusicRetriever.Item next(boolean lastFailed) {
        return app.getNextItem(null, lastFailed);
    }

    @Before
    public void queue() {
        a = item("/music/a.mp3");
        b = item("/music/b.mp3");
        c = item("/music/c.mp3");
        // The queue is a, b, c, with nothing yet current.
        app.setItemsToPlay(new ArrayList<MusicRetriever.Item>(Arrays.asList(a, b, c)));
    }

    @Test
    public void nextItemAfterTheEndAndAfterFailures() {
        // Nothing after the end, then a new play starts again.
        assertSame(a, next(false));
        assertSame(b, next(false));
        assertSame(c, next(false));
        // After the last item, nothing is returned; the next call starts again at a.
        assertNull(next(false));
        assertSame(a, next(false));
        // With ONE a failed item advances.
        app.setRepeatMode(RepeatMode.ONE);
        // With ONE, a failed item is not repeated, and the queue moves on.
        assertSame(b, next(true));
        // A whole round of failures ends with nothing, even with All.
        app.setRepeatMode(RepeatMode.All);
        assertSame(c, next(true));
        // Once a round has failed, null is returned, so a queue that cannot play does not loop
        // forever.
        assertNull(next(true));
    }

    @Test
    public void rewindAtTheStartAndAddToQueueAfterTheCurrentItem() {
        // Before any item has played, rewind has nothing to return.
        assertNull(app.processRewindRequest());
        assertSame(a, next(false));
        // At the start rewind stays on the first item, with All it goes to the last.
        assertSame(a, app.processRewindRequest());
        app.setRepeatMode(RepeatMode.All);
        assertSame(c, app.processRewindRequest());
        assertSame(b, next(false));
        assertSame(a, app.processRewindRequest());

        MusicRetriever.Item d = item("/music/d.mp3");
        app.addToQueue(d);
        // d goes right after b, the current item.
        assertEquals(Arrays.asList(a, b, d, c), app.getCurrentQueue());
        assertSame(d, next(false));
        // A queued item moves to right after the current one.
        app.addToQueue(a);
        // a is moved, not duplicated: it leaves the front and lands after d, now current.
        assertEquals(Arrays.asList(b, d, a, c), app.getCurrentQueue());
        assertSame(a, next(false));
    }
}
