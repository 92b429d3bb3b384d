/*
 * Drives the wallpaper through WallpaperHost under Robolectric and checks what it draws by
 * counting pixels of a sample colour in the shared screen bitmap. Each test writes preferences,
 * calls start(), then advances the main looper with run(ms) so frames get drawn. It reads the
 * engine's flowersList and other fields by reflection, and changes settings either directly in the
 * default shared preferences or through the real settings screen.
 */
package com.torvovik.holi_hd_lwp;

import static com.torvovik.holi_hd_lwp.WallpaperHost.engine;
import static com.torvovik.holi_hd_lwp.WallpaperHost.holder;
import static com.torvovik.holi_hd_lwp.WallpaperHost.player;
import static com.torvovik.holi_hd_lwp.WallpaperHost.posted;
import static com.torvovik.holi_hd_lwp.WallpaperHost.run;
import static com.torvovik.holi_hd_lwp.WallpaperHost.screen;
import static com.torvovik.holi_hd_lwp.WallpaperHost.service;
import static com.torvovik.holi_hd_lwp.WallpaperHost.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.object.Flowers;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LiveWallpaperTest {

    /**
     * The order here is the numbering that background() returns: index 0 is background 1.
     */
    private static final int[] BACKGROUNDS = {R.drawable.background1, R.drawable.background2,
            R.drawable.background3, R.drawable.background4, R.drawable.background5,
            R.drawable.background6, R.drawable.background7, R.drawable.background8,
            R.drawable.background9};

    @Test
    public void drawsBackgroundFallingFlowersAndStar() {
        // Written before start(), so the engine is created with one moving flower.
        prefs().edit().putString("OBJ_AMOUNT", "1").commit();
        start();
        run(500);
        List<Flowers> flowers = flowers();
        assertEquals(3, flowers.size());
        Flowers first = flowers.get(0);
        float y = first.getY();
        assertTrue(count(colour(first.getBitmap()), first.getX(), y, 60, 60) > 0);
        assertEquals(1, background());
        // The pixel at (35, 35) is expected to match the centre colour of the first star sprite.
        assertEquals(colour(R.drawable.starfly01), screen.getPixel(35, 35));

        run(20);
        // With no OBJ_DIRECTION set, the flower moves down, so y grows.
        assertTrue(first.getY() > y);
        // Flowers past OBJ_AMOUNT stay where they were made.
        assertEquals(-60, flowers.get(1).getY(), 0);

        // Turned to landscape, the background fills the wider surface.
        screen = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        // The screen must be replaced first: the holder proxy wraps whatever screen holds at each
        // lockCanvas call.
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 1280, 720);
        run(20);
        // Columns 720 to 1280 exist only on the landscape surface, so background pixels there
        // prove it was stretched to the new width.
        assertTrue(count(colour(R.drawable.background1), 720, 0, 560, 720) > 0);
    }

    @Test
    public void touchBreaksFlowerAndPlaysSoundOnlyWhenOn() {
        // Rising flowers come in at the bottom, away from the first star at the top left.
        prefs().edit().putString("OBJ_AMOUNT", "1").putString("OBJ_DIRECTION", "1").commit();
        start();
        run(380);
        Flowers flower = flowers().get(0);
        float y = flower.getY();
        run(20);
        // It came in at the bottom and moves up.
        assertTrue(flower.getY() < y && y < 1280);
        int colour = colour(flower.getBitmap());
        assertTrue(count(colour, 0, 0, 720, 1280) > 0);

        // The touch aims inside the 60-pixel box that the other checks use for a flower.
        float touchX = flower.getX() + 40;
        float touchY = flower.getY() + 30;
        touch(touchX, touchY);
        run(100);
        // A touched flower is skipped by drawLeaf, so its colour disappears from the whole screen.
        assertEquals(0, count(colour, 0, 0, 720, 1280));
        // handleTouched draws broken1 to the left of the touch and broken2 to the right, moving
        // each BREAK_STEP pixels further apart per frame, so each has its own 60 by 24 box.
        assertTrue(count(colour(R.drawable.broken1), touchX - 60, touchY - 12, 60, 24) > 0);
        assertTrue(count(colour(R.drawable.broken2), touchX, touchY - 12, 60, 24) > 0);
        // AUDIO_VALUE is not set yet, so the touch plays no sound.
        assertFalse(player.isPlaying());

        run(500);
        assertFalse(flower.isTouched());
        // After BREAK_FRAMES frames the flower restarts and comes in again at the bottom, so it is
        // just below 1280.
        assertTrue(flower.getY() > 1200);

        // With sound on, the next touch's first break frame rewinds and starts the player that the
        // create listener captured.
        prefs().edit().putString("AUDIO_VALUE", "1").commit();
        touch(flower.getX() + 40, flower.getY() + 30);
        run(20);
        assertTrue(player.isPlaying());
    }

    @Test
    public void chosenBackgroundShowsAndRandomBackgroundSwitches() {
        start();
        LiveWallpaperSettings settings = Robolectric.buildActivity(LiveWallpaperSettings.class)
                .setup().get();
        choose(settings, "OBJ_SCRNBG", "3");
        run(20);
        assertEquals(3, background());

        choose(settings, "RANDOM_BG", "180");
        // The random pick can land on background 3 again, so this waits up to five periods of 181
        // × 20 ms for a change.
        for (int i = 0; i < 5 && background() == 3; i++) {
            run(181 * 20);
        }
        assertTrue(background() != 3);
    }

    @Test
    public void stopsDrawingAndFollowingSettings() {
        start();
        run(100);
        engine.onSurfaceDestroyed(holder);
        // No frame may be posted once the surface is gone.
        int frames = posted;
        run(1000);
        assertEquals(frames, posted);

        // A new surface for the same engine draws flowers again.
        engine.onSurfaceCreated(holder);
        run(500);
        Flowers flower = flowers().get(0);
        assertTrue(count(colour(flower.getBitmap()), flower.getX(), flower.getY(), 60, 60) > 0);

        engine.onDestroy();
        prefs().edit().putString("OBJ_AMOUNT", "7").commit();
        // After onDestroy the engine stops following changes, so amount keeps 50 rather than 7.
        assertEquals(50, (int) ReflectionHelpers.getField(engine, "amount"));
        service.onDestroy();
        assertNull(ReflectionHelpers.getField(service, "myEngine"));
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static List<Flowers> flowers() {
        return ReflectionHelpers.getField(engine, "flowersList");
    }

    private static void touch(float x, float y) {
        long now = SystemClock.uptimeMillis();
        engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    /** Picks value in the settings screen's list for key, as a user taps it. */
    private static void choose(LiveWallpaperSettings settings, String key, String value) {
        ListPreference list = (ListPreference) settings.findPreference(key);
        // The preference's order serves as its row in the screen's list, and clicking that row
        // opens its dialog.
        settings.getListView().performItemClick(null, list.getOrder(), 0);
        AlertDialog dialog = (AlertDialog) list.getDialog();
        dialog.getListView().performItemClick(null, list.findIndexOfValue(value), 0);
        // The list posts its dismissal to the dialog's window, which Robolectric never runs.
        dialog.dismiss();
        // A zero-length run still runs the work already due on the main looper.
        run(0);
    }

    private static int colour(Bitmap bitmap) {
        // A bitmap is known only by its centre pixel.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static int colour(int drawable) {
        return colour(BitmapFactory.decodeResource(service.getResources(), drawable));
    }

    /** How many pixels of the screen's box at (left, top) have the colour. */
    private static int count(int colour, float left, float top, int width, int height) {
        int x = Math.max(0, (int) left);
        int y = Math.max(0, (int) top);
        // The box is clipped to the screen. For example, top = -60 and height = 60 give y = 0 and
        // h = 0, so the count is 0.
        int w = Math.min(screen.getWidth(), (int) left + width) - x;
        int h = Math.min(screen.getHeight(), (int) top + height) - y;
        if (w <= 0 || h <= 0) {
            return 0;
        }
        int[] pixels = new int[w * h];
        screen.getPixels(pixels, 0, w, x, y, w, h);
        int found = 0;
        for (int pixel : pixels) {
            if (pixel == colour) {
                found++;
            }
        }
        return found;
    }

    /** The number of the background whose colour covers most of the screen. */
    private static int background() {
        int best = 0;
        // Starting at -1 lets the first background win even with no pixels; a tie keeps the
        // earlier one. The box is always the portrait 720 × 1280 screen.
        int most = -1;
        for (int i = 0; i < BACKGROUNDS.length; i++) {
            int found = count(colour(BACKGROUNDS[i]), 0, 0, 720, 1280);
            if (found > most) {
                best = i;
                most = found;
            }
        }
        return best + 1;
    }
}
