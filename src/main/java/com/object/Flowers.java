package com.object;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaPlayer;

import java.util.Random;

/**
 * One flower of the wallpaper. It enters just above the top edge at a random x and falls (or
 * rises) at a speed of its own; when touched it breaks into broken1 and broken2 at the touch
 * point for BREAK_FRAMES frames and then starts anew.
 */
public class Flowers {

    private static final int BREAK_FRAMES = 20;
    private static final int BREAK_STEP = 4;
    private static final Random rand = new Random();

    private Bitmap bitmap;
    private Bitmap broken1;
    private Bitmap broken2;
    private int height;
    private int width;
    private float x;
    private float y;
    private int speed;
    private boolean touched;
    private int breakFrame;

    public Flowers(Bitmap bitmap, Bitmap broken1, Bitmap broken2, int height, int width) {
        this.bitmap = bitmap;
        this.broken1 = broken1;
        this.broken2 = broken2;
        this.height = height;
        this.width = width;
        start();
    }

    /**
     * Places the flower just above the top edge at a new random x and speed. A rising flower
     * leaves through the top on its next move, so it comes back in at the bottom.
     */
    private void start() {
        x = rand.nextInt(Math.max(1, width - bitmap.getWidth() + 1));
        y = -bitmap.getHeight();
        speed = 2 + rand.nextInt(4);
    }

    public void handleFalling(boolean fallingDown) {
        if (fallingDown) {
            y += speed;
            if (y > height) {
                start();
            }
        } else {
            y -= speed;
            if (y < -bitmap.getHeight()) {
                start();
                y = height;
            }
        }
    }

    public void handleTouched(float touchX, float touchY, Canvas c, Paint paint, MediaPlayer mp,
            boolean audio) {
        if (breakFrame == 0 && audio && mp != null) {
            mp.seekTo(0);
            mp.start();
        }
        float apart = breakFrame * BREAK_STEP;
        c.drawBitmap(broken1, touchX - apart - broken1.getWidth() / 2f,
                touchY - broken1.getHeight() / 2f, paint);
        c.drawBitmap(broken2, touchX + apart - broken2.getWidth() / 2f,
                touchY - broken2.getHeight() / 2f, paint);
        breakFrame++;
        if (breakFrame >= BREAK_FRAMES) {
            breakFrame = 0;
            touched = false;
            start();
        }
    }

    public void drawLeaf(Canvas c, Paint paint) {
        if (!touched) {
            c.drawBitmap(bitmap, x, y, paint);
        }
    }

    public boolean isTouched() {
        return touched;
    }

    public void setTouched(boolean touched) {
        this.touched = touched;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
