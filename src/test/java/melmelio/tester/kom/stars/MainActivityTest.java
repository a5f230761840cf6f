/*
 * Robolectric tests that drive MainActivity through its lifecycle on a paused main looper. They
 * read its state back from the pixels of the shown bitmap, from its TextViews and from a shadowed
 * SoundPool. Each test gets a fresh activity from start, then moves time with tick, touches the
 * image view and checks score, time and star colours. DeviceSoundPool makes sounds load late and
 * records pauses, and pickStarOne fixes the game's random pick. Native graphics mode lets the
 * tests read real pixels from the drawn bitmap.
 */
package melmelio.tester.kom.stars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MainActivityTest.DeviceSoundPool.class)
public class MainActivityTest {
    // Colours of the placeholder art: stars1 resting, stars3 hit, stars4 miss, circle the ring.
    static final int REST = 0xFFFFD700, HIT = 0xFF22CC22, MISS = 0xFFE02020, RING = 0xFF00E5FF;

    /**
     * Rebuilt by start before every test, so no test sees another's clock, score or sounds.
     */
    ActivityController<MainActivity> controller;
    MainActivity game;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        game = controller.get();
    }

    void tick(int ticks) {
        // Each tick runs everything posted to the main looper in the next 50 ms, so 20 ticks make
        // one second of game time.
        for (int i = 0; i < ticks; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    void touch(float x, float y) {
        // Only a down event at time 0 is sent, with no matching up; x and y are view pixels.
        game.imv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    String text(int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }

    /** Centre of star 1 (top), 2 (bottom left) or 3 (bottom right), as draw_stars places them. */
    float[] centre(int star) {
        // d2 is the distance from the screen centre to the top star, and d4 = cos 30° · d2 is the
        // sideways offset of the bottom stars, which sit d2/2 below centre. With dmm 1000, d2 ≈
        // 309.6 and d4 ≈ 268.1.
        float d2 = game.dmm / 3.23f, d4 = (float) Math.cos(Math.toRadians(30)) * d2;
        float[][] c = {{0, -d2}, {-d4, d2 / 2}, {d4, d2 / 2}};
        return new float[] {game.xm / 2f + c[star - 1][0], game.ym / 2f + c[star - 1][1]};
    }

    int starPixel(int star) {
        float[] c = centre(star);
        // The int casts truncate, so the sampled pixel is the one just up-left of a fractional
        // centre.
        return picture().getPixel((int) c[0], (int) c[1]);
    }

    /** A point on the ring, 92 of the 200 bitmap pixels right of the star's centre. */
    int ringPixel(int star) {
        float[] c = centre(star);
        // With dmm 1000 the offset is 92 · 1000 · 0.7 / 400 = 161 pixels right of the centre.
        return picture().getPixel((int) (c[0] + 92 * game.dmm * 0.7f / 400), (int) c[1]);
    }

    boolean songPaused() {
        // Checks the sound id, not the stream id, because DeviceSoundPool.pause records the sound
        // behind a stream.
        return ((DeviceSoundPool) Shadow.extract(game.soundPool)).pausedSounds.contains(game.mySoundId1);
    }

    Bitmap picture() {
        // Assumes the image view holds a BitmapDrawable; any other drawable throws
        // ClassCastException here.
        return ((BitmapDrawable) game.imv.getDrawable()).getBitmap();
    }

    @Test
    public void startShowsTheStarsAndStartsTheClockAndSong() {
        DisplayMetrics display = game.getResources().getDisplayMetrics();
        assertEquals(display.widthPixels, picture().getWidth());
        assertEquals(display.heightPixels, picture().getHeight());
        for (int star = 1; star <= 3; star++) assertEquals(REST, starPixel(star));
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // The song is still loading at the first tick; a later tick starts it.
        tick(3);
        // A play before the 100 ms load returns stream 0 and is not recorded, so the song counts
        // as played only from the second tick on. Three ticks reach 150 ms.
        assertTrue(shadowOf(game.soundPool).wasResourcePlayed(R.raw.song1));
        assertEquals("Good:0", text(R.id.textView2));
        assertEquals("Points:20", text(R.id.textView3));
        assertEquals("Time:0", text(R.id.textview4));
    }

    @Test
    public void touchChoosesTheStarOfItsPartOfTheScreenAndRingsIt() {
        // Top-right, bottom-left and bottom-right corners, expected to choose stars 1, 2 and 3 in
        // that order.
        float[][] touches = {{game.xm - 1, 0}, {0, game.ym - 1}, {game.xm - 1, game.ym - 1}};
        for (int chosen = 1; chosen <= 3; chosen++) {
            touch(touches[chosen - 1][0], touches[chosen - 1][1]);
            // Exactly the chosen star shows the ring colour, so a new touch also moves the ring
            // off the previous star.
            for (int star = 1; star <= 3; star++) assertEquals(star == chosen, ringPixel(star) == RING);
        }
    }

    @Test
    public void roundScoresAHitAndCostsAMiss() {
        // Must be set before the round ends so the target the game picks is the first choice.
        game.rand = pickStarOne();
        touch(0, 0);
        // Forty ticks (2000 ms) leave the points unchanged, and the 41st tick (2050 ms) ends the
        // first round.
        tick(40);
        assertEquals("Points:20", text(R.id.textView3));
        tick(1);
        assertTrue(shadowOf(game.soundPool).wasResourcePlayed(R.raw.bel1));
        assertEquals("Good:1", text(R.id.textView2));
        assertEquals("Points:21", text(R.id.textView3));
        assertEquals(HIT, starPixel(1));
        assertNotEquals(0f, game.angle3, 0f);
        assertEquals("Time:2", text(R.id.textview4));

        // The choice was cleared, so the next round, untouched, is a miss.
        tick(60);
        assertTrue(shadowOf(game.soundPool).wasResourcePlayed(R.raw.fout1kort));
        assertEquals("Good:1", text(R.id.textView2));
        assertEquals("Points:20", text(R.id.textView3));
        assertEquals(MISS, starPixel(1));
    }

    @Test
    public void gameOverStopsTheClockAndATouchRestarts() {
        game.rand = pickStarOne();
        touch(0, 0);
        // The first round hits at tick 41, leaving 21 points. Then 21 rounds of 60 ticks each miss
        // and cost one point, bringing the score to 0 and ending the game.
        tick(41 + 60 * 21);
        assertEquals("Play ?", text(R.id.textview));
        assertEquals("Points:0", text(R.id.textView3));
        assertTrue(songPaused());
        String time = text(R.id.textview4);
        // A hundred more ticks must leave the time text as it was.
        tick(100);
        assertEquals(time, text(R.id.textview4));

        // The touch at game over restarts the game: score 0, 20 points, and a clock that reads
        // Time:1 after 20 ticks.
        touch(0, 0);
        assertEquals("Go", text(R.id.textview));
        assertFalse(songPaused());
        tick(20);
        assertEquals("Good:0", text(R.id.textView2));
        assertEquals("Points:20", text(R.id.textView3));
        assertEquals("Time:1", text(R.id.textview4));
    }

    @Test
    public void pauseStopsTheClockUntilResume() {
        tick(20);
        controller.pause();
        // Forty ticks while paused must not move the clock past Time:1.
        tick(40);
        assertEquals("Time:1", text(R.id.textview4));
        assertTrue(songPaused());
        controller.resume();
        assertFalse(songPaused());
        tick(20);
        assertEquals("Time:2", text(R.id.textview4));
    }

    @Test
    public void destroySetsTheScreenBrightnessBack() {
        WindowManager.LayoutParams lp = game.getWindow().getAttributes();
        // Setting 0.5 first means the check after destroy sees a real reset to -1, the no-override
        // value.
        lp.screenBrightness = 0.5f;
        game.getWindow().setAttributes(lp);
        controller.pause().stop().destroy();
        assertEquals(-1f, game.getWindow().getAttributes().screenBrightness, 0f);
    }

    /**
     * SoundPool as a device runs it: a sound loads 100 ms after load(), play gives stream 0 until
     * then, and streams have ids of their own.
     */
    @Implements(SoundPool.class)
    public static class DeviceSoundPool extends ShadowSoundPool {
        /**
         * loaded holds sound ids whose 100 ms delay has passed; pausedSounds holds sound ids, not
         * stream ids.
         */
        final Set<Integer> loaded = new HashSet<>(), pausedSounds = new HashSet<>();
        final Map<Integer, Integer> streamSounds = new HashMap<>();

        @Override
        @Implementation
        protected int load(Context context, int resId, int priority) {
            int soundId = super.load(context, resId, priority);
            // Posted to the same main looper the tests advance, so a sound loads only once tick
            // passes 100 ms.
            new Handler(Looper.getMainLooper()).postDelayed(() -> loaded.add(soundId), 100);
            return soundId;
        }

        @Override
        protected int _play(int soundId, float left, float right, int priority, int loop, float rate) {
            // An unloaded sound gives stream 0 and leaves no played record.
            if (!loaded.contains(soundId)) return 0;
            super._play(soundId, left, right, priority, loop, rate);
            // Entries are never removed, so ids stay unique: the first play gets 1000, the second
            // 1001.
            int streamId = 1000 + streamSounds.size();
            streamSounds.put(streamId, soundId);
            return streamId;
        }

        @Implementation
        protected void pause(int streamId) {
            // Unknown stream ids, including 0 from a play before loading, are ignored.
            if (streamSounds.containsKey(streamId)) pausedSounds.add(streamSounds.get(streamId));
        }

        @Implementation
        protected void resume(int streamId) {
            // For an unknown stream get yields null, and removing null from the HashSet changes
            // nothing.
            pausedSounds.remove(streamSounds.get(streamId));
        }
    }

    static Random pickStarOne() {
        // nextInt returns 0 for every bound, so every random pick is the first choice.
        return new Random() {
            @Override
            public int nextInt(int bound) {
                return 0;
            }
        };
    }
}
