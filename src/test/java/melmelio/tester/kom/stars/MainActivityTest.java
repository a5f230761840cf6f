package melmelio.tester.kom.stars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;
import java.time.Duration;
import java.util.Random;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    // Colours of the placeholder art: stars1 resting, stars3 hit, stars4 miss, circle the ring.
    static final int REST = 0xFFFFD700, HIT = 0xFF22CC22, MISS = 0xFFE02020, RING = 0xFF00E5FF;

    ActivityController<MainActivity> controller;
    MainActivity game;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        game = controller.get();
    }

    void tick(int ticks) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50L * ticks));
    }

    void touch(float x, float y) {
        game.imv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    String text(int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }

    /** Centre of star 1 (top), 2 (bottom left) or 3 (bottom right), as draw_stars places them. */
    float[] centre(int star) {
        float d2 = game.dmm / 3.23f, d4 = (float) Math.cos(Math.toRadians(30)) * d2;
        float[][] c = {{0, -d2}, {-d4, d2 / 2}, {d4, d2 / 2}};
        return new float[] {game.xm / 2f + c[star - 1][0], game.ym / 2f + c[star - 1][1]};
    }

    int starPixel(int star) {
        float[] c = centre(star);
        return picture().getPixel((int) c[0], (int) c[1]);
    }

    /** A point on the ring, 92 of the 200 bitmap pixels right of the star's centre. */
    int ringPixel(int star) {
        float[] c = centre(star);
        return picture().getPixel((int) (c[0] + 92 * game.dmm * 0.7f / 400), (int) c[1]);
    }

    Bitmap picture() {
        return ((BitmapDrawable) game.imv.getDrawable()).getBitmap();
    }

    @Test
    public void startShowsTheStarsAndStartsTheClockAndSong() {
        DisplayMetrics display = game.getResources().getDisplayMetrics();
        assertEquals(display.widthPixels, picture().getWidth());
        assertEquals(display.heightPixels, picture().getHeight());
        for (int star = 1; star <= 3; star++) assertEquals(REST, starPixel(star));
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        tick(1);
        assertTrue(shadowOf(game.soundPool).wasResourcePlayed(R.raw.song1));
        assertEquals("Good:0", text(R.id.textView2));
        assertEquals("Points:20", text(R.id.textView3));
        assertEquals("Time:0", text(R.id.textview4));
    }
}
