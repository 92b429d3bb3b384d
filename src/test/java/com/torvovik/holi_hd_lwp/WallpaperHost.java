package com.torvovik.holi_hd_lwp;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The Android host's part, with Robolectric as the host: it binds LiveWallpaper, creates its
 * engine, hands it a surface that draws into a phone-sized bitmap and runs its frames on the main
 * looper. `mvn -B test -Dtest=WallpaperHost` starts the wallpaper and writes target/wallpaper.png;
 * the tests start it through start() too.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperHost {

    static Bitmap screen;
    static SurfaceHolder holder;
    /** How many frames the surface has been handed back, onSurfaceCreated's own included. */
    static int posted;
    /** The brokesound player that the engine created. */
    static MediaPlayer player;
    static LiveWallpaper service;
    static WallpaperService.Engine engine;

    static WallpaperService.Engine start() {
        screen = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        posted = 0;
        holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> {
                    if (method.getName().equals("lockCanvas")) {
                        return new Canvas(screen);
                    }
                    if (method.getName().equals("unlockCanvasAndPost")) {
                        posted++;
                    }
                    return null;
                });
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
        service = Robolectric.setupService(LiveWallpaper.class);
        engine = service.onCreateEngine();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        return engine;
    }

    /** Runs what falls due on the main looper in the next millis ms: the frames among it. */
    static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void showWallpaper() throws Exception {
        start();
        run(5000);
        try (FileOutputStream out = new FileOutputStream("target/wallpaper.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Host: " + posted + " frames drawn, the last in target/wallpaper.png");
    }

    /** Hands the engine the host's surface, which a window would give on a device. */
    @Implements(WallpaperService.Engine.class)
    public static class ShadowEngine {

        @Implementation
        protected SurfaceHolder getSurfaceHolder() {
            return holder;
        }
    }
}
