/*
 * Runs an animated wallpaper: flower sprites are added, moved according to a direction setting,
 * react to touches and are drawn over a scaled background, with a star sprite that jumps between
 * random spots. Each engine keeps its settings in fields, read from the default shared preferences
 * in onCreate and updated by onSharedPreferenceChanged. Drawing is a self-rescheduling loop:
 * onSurfaceCreated sends the first DRAW_MSG to mHandler, each drawPaper posts the next one after
 * interval milliseconds, and onSurfaceDestroyed and onDestroy remove pending messages to stop it.
 * Touches pass through the GestureDetector to onDown, which marks nearby flowers and stores the
 * touch point that drawPaper later hands to them. Background and flower bitmaps are recycled when
 * the surface goes and decoded again when a new one is created.
 */
package com.torvovik.holi_hd_lwp;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.object.Flowers;

import java.util.ArrayList;
import java.util.Random;

public class LiveWallpaper extends WallpaperService {

    private WallpaperEngine myEngine;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public Engine onCreateEngine() {
        System.out.println("Service: onCreateEngine");
        // Each call builds a new engine with its own state, and myEngine keeps only the latest
        // one; onDestroy drops that reference.
        myEngine = new WallpaperEngine();
        return myEngine;
    }

    @Override
    public void onDestroy() {
        myEngine = null;
        super.onDestroy();
    }

    /**
     * The engine is its own gesture listener and preference listener, so the same object receives
     * touches through detector and setting changes through the registered SharedPreferences.
     */
    private class WallpaperEngine extends Engine implements GestureDetector.OnGestureListener,
            SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * The only what-code mHandler acts on; removeMessages(DRAW_MSG) is what cancels the draw
         * loop.
         */
        private static final int DRAW_MSG = 0;
        /**
         * Cap on flowersList: a flower is added only while the size is below 101, whatever amount
         * says; amount only limits how many are moved and drawn.
         */
        private static final int MAX_SIZE = 101;
        private Bitmap bitmap1;
        private Bitmap bitmap2;
        private Bitmap bitmap3;
        private Bitmap broken1;
        private Bitmap broken2;
        /**
         * Flowers in creation order. drawPaper and onDown look only at the first min(amount, size)
         * entries, so with amount 50, entries 50 to 100 are kept but neither drawn nor hit-tested.
         */
        private ArrayList<Flowers> flowersList;
        private Paint paint;
        /**
         * Delay in milliseconds from posting one frame to the next DRAW_MSG, taken from
         * OBJFALL_SPEED.
         */
        private int interval;
        /**
         * Frame counter that makes a flower spawn on every tenth frame; drawPaper wraps it at
         * 10000.
         */
        private int count;
        private Random rand;
        private int widthOfCanvas;
        private int heightOfCanvas;
        private Bitmap currentBackgroundBitmap;
        private int amount;
        private String colorFlag;
        private boolean fallingDown;
        private String backgroundFlag;
        private GestureDetector detector;
        /**
         * Last touch-down point, shared by every touched flower: each new touch overwrites it, so
         * all flowers already marked follow the latest point. It is -1 until the first touch.
         */
        private float touchX;
        private float touchY;
        Bitmap star;
        MediaPlayer mp = null;
        public boolean audio = true;
        public boolean RandomBG = false;
        /**
         * Frames between random background switches. The 60 lasts only until onCreate reads
         * RANDOM_BG, and stays when that setting holds a value not listed there.
         */
        public int RandomBGtimer = 60;

        private WallpaperEngine() {
            super();
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);

            System.out.println("Engine: onCreate");

            flowersList = new ArrayList<>();

            // Decode bitmaps
            bitmap1 = BitmapFactory.decodeResource(getResources(),
                    R.drawable.object1);
            bitmap2 = BitmapFactory.decodeResource(getResources(),
                    R.drawable.object2);
            bitmap3 = BitmapFactory.decodeResource(getResources(),
                    R.drawable.object3);
            star = BitmapFactory.decodeResource(getResources(),
            		R.drawable.starfly01);

            broken1 = BitmapFactory.decodeResource(getResources(),
                    R.drawable.broken1);
            broken2 = BitmapFactory.decodeResource(getResources(),
                    R.drawable.broken2);
            // Uses the same 70 × 70 size that drawPaper gives later picks, so the star keeps one
            // size.
            star = Bitmap.createScaledBitmap(star, 70, 70, true);
            //---register for audio
            mp = MediaPlayer.create(LiveWallpaper.this, R.raw.brokesound);


            paint = new Paint();
            paint.setAntiAlias(true);

            // Starts at -1 so the first drawPaper raises it to 0, which passes the count % 10 test
            // and spawns a flower at once.
            count = -1;

            rand = new Random();
            // The engine is the listener; onTouchEvent feeds the detector, and only onDown does
            // any work.
            detector = new GestureDetector(this);
            touchX = -1;
            touchY = -1;

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(LiveWallpaper.this);
            // Registered here and unregistered in onDestroy, so changes made while the engine
            // lives reach onSharedPreferenceChanged.
            pref.registerOnSharedPreferenceChangeListener(this);

            String speedPreference = pref.getString("OBJFALL_SPEED", "20");
            String amountPreference = pref.getString("OBJ_AMOUNT", "50");

            // Both strings must parse as integers; Integer.parseInt throws NumberFormatException
            // otherwise.
            interval = Integer.parseInt(speedPreference);
            amount = Integer.parseInt(amountPreference);

            colorFlag = pref.getString("OBJ_FALLNM", "0");
            backgroundFlag = pref.getString("OBJ_SCRNBG", "0");

            // Only "0" means falling down; every other value sets fallingDown to false.
            if (pref.getString("OBJ_DIRECTION", "0").equals("0")) {
                fallingDown = true;
            } else {
                fallingDown = false;
            }
            
            // Only the five listed values change the fields; any other value leaves RandomBG and
            // RandomBGtimer as they were. For example, "600" with interval 20 gives a switch after
            // at least 600 × 20 ms = 12 s.
            String Dropview = pref.getString("RANDOM_BG", "0");
            if(Dropview.equals("0")) {
            	RandomBG=false;
            	RandomBGtimer= Integer.parseInt(Dropview);
            }else if(Dropview.equals("180")) {
            	RandomBG=true;
            	RandomBGtimer= Integer.parseInt(Dropview);
            }else if(Dropview.equals("600")) {
            	RandomBG=true;
            	RandomBGtimer= Integer.parseInt(Dropview);
            }else if(Dropview.equals("3400")) {
            	RandomBG=true;
            	RandomBGtimer= Integer.parseInt(Dropview);
            }else if(Dropview.equals("32000")) {
            	RandomBG=true;
            	RandomBGtimer= Integer.parseInt(Dropview);
            }
                      

            // Sound is on only for "1"; the default "0" replaces the field's initial true.
            if (pref.getString("AUDIO_VALUE", "0").equals("1")) {
                audio = true;
            } else {
                audio = false;
            }

            // Without this the engine's onTouchEvent is not called, and no flower can be marked
            // touched.
            setTouchEventsEnabled(true);	
        }

        @Override
        public void onDestroy() {
            System.out.println("Engine: onDestroy");
            // Removing queued DRAW_MSG messages ends the self-rescheduling loop before the player
            // is released below.
            mHandler.removeMessages(DRAW_MSG);

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(LiveWallpaper.this);
            pref.unregisterOnSharedPreferenceChangeListener(this);
            // Nulling mp after release keeps it from being released a second time here.
            if (mp != null) {
                mp.release();
                mp = null;
            }
            
            
            super.onDestroy();
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format,
                int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // A new size (a turned screen) rescales the background and restarts the flowers,
            // which keep the bounds they were made with. onSurfaceCreated has already read the
            // size of a new surface.
            if (width != widthOfCanvas || height != heightOfCanvas) {
                widthOfCanvas = width;
                heightOfCanvas = height;
                updateBackgroundForIndex(backgroundFlag);
                flowersList.clear();
            }
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            // The canvas is locked only to read the surface size. widthOfCanvas and heightOfCanvas
            // must be set before updateBackgroundForIndex, which scales to them.
            Canvas canvasCon = holder.lockCanvas();

            heightOfCanvas = canvasCon.getHeight();
            widthOfCanvas = canvasCon.getWidth();

            // A new surface starts a fresh star cycle.
            starFrame = 0;

            // onSurfaceDestroyed recycled the flower bitmaps of an earlier surface.
            if (bitmap1 == null) {
                // onSurfaceDestroyed recycles and nulls all three together, so checking bitmap1
                // alone tells whether they need decoding again; broken1, broken2 and star are
                // never recycled and are kept.
                bitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.object1);
                bitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.object2);
                bitmap3 = BitmapFactory.decodeResource(getResources(), R.drawable.object3);
            }
            
            
            

            updateBackgroundForIndex(backgroundFlag);

            // Posted without drawing; the first real frame comes from the DRAW_MSG sent next.
            holder.unlockCanvasAndPost(canvasCon);

            // Starts the draw loop; from here each drawPaper schedules its own successor.
            mHandler.sendEmptyMessage(DRAW_MSG);

        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            System.out.println("Engine: onSurfaceDestroyed");
            // Stops the loop first, so no queued drawPaper runs against the bitmaps recycled
            // below.
            mHandler.removeMessages(DRAW_MSG);

            if (currentBackgroundBitmap != null) {
                currentBackgroundBitmap.recycle();
                currentBackgroundBitmap = null;
            }

            if (bitmap1 != null) {
                bitmap1.recycle();
                bitmap1 = null;
            }
            if (bitmap2 != null) {
                bitmap2.recycle();
                bitmap2 = null;
            }
            if (bitmap3 != null) {
                bitmap3.recycle();
                bitmap3 = null;
            }
            // The flowers drawing the recycled bitmaps go with them.
            flowersList.clear();
            

            super.onSurfaceDestroyed(holder);
        }
        
        // Remember the horizontal pixel offset of the home screen pages
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep,
                float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep,
                    xPixelOffset, yPixelOffset);
            bgX = xPixelOffset;
        }
        

        /**
         * Created without a Looper argument, this Handler runs handleMessage on the Looper of the
         * thread that constructs the engine; DRAW_MSG is its only message and any other what-code
         * is ignored.
         */
        private Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case DRAW_MSG:
                        drawPaper();
                        break;

                    default:
                        break;
                }

            }

        };

        /**
         * One animation frame: maybe spawn a flower, draw the background, advance and draw the
         * active flowers, then draw or move the star, and schedule the next frame. The drawing
         * order sets the layering, with the star on top.
         */
        private void drawPaper() {

            // create Flowers

            count++;
            // 10000 is a multiple of 10, so wrapping keeps the spawn rhythm: after a spawn at 9990
            // the next comes at 10000, reset to 0, exactly ten frames later.
            if (count >= 10000) {
                count = 0;
            }

            // With interval 20, spawns come at least 10 × 20 ms = 200 ms apart, until the list
            // holds 101 flowers.
            if (count % 10 == 0 && flowersList.size() < MAX_SIZE) {

                // Starts as bitmap1, so a colorFlag other than "0" to "3" also yields bitmap1.
                Bitmap temp = bitmap1;

                if (colorFlag.equals("0")) {

                    // nextInt(3) + 1 is 1, 2 or 3, so each of the three sprites is equally likely.
                    int num1 = rand.nextInt(3) + 1;
                    switch (num1) {
                        case 1:
                            temp = bitmap1;
                            break;
                        case 2:
                            temp = bitmap2;
                            break;
                        case 3:
                            temp = bitmap3;
                            break;

                        default:
                            temp = bitmap1;
                            break;
                    }

                } else if (colorFlag.equals("1")) {
                    temp = bitmap1;
                } else if (colorFlag.equals("2")) {
                    temp = bitmap2;
                } else if (colorFlag.equals("3")) {
                    temp = bitmap3;
                }

                // A failing constructor is logged and only this frame's spawn is skipped; the
                // frame still draws.
                try {
                    Flowers flower = new Flowers(temp, broken1, broken2,
                            heightOfCanvas, widthOfCanvas);
                    flowersList.add(flower);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // Draw and update flowers
            SurfaceHolder holder = getSurfaceHolder();

            Canvas c = holder.lockCanvas();
            try {
                drawBackground(c);

                // Only this many flowers are advanced and drawn; amount 0 draws none while the
                // list still grows to 101.
                int len = Math.min(amount, flowersList.size());

                int x = 0, y = 0;
                for (int i = 0; i < len; i++) {
                    Flowers flower = flowersList.get(i);

                    // A touched flower gets the latest touch point, the canvas, paint, player and
                    // sound flag in place of its normal motion step; untouched ones move in the
                    // direction set by OBJ_DIRECTION.
                    if (flower.isTouched()) {
                        flower.handleTouched(touchX, touchY, c, paint, mp, audio);
                    } else {
                        flower.handleFalling(fallingDown);
                    }

                    // Every active flower is drawn after its update, whichever branch ran.
                    flower.drawLeaf(c, paint);

                }
                
                int maxY = c.getHeight();
                int minY = 0;
                int maxX = c.getWidth();
                int minX = 0;

                // The range is 0..height and 0..width inclusive.
                Random random = new Random();

                // Computed every frame but used only on the frame when the star moves.
                y= random.nextInt(maxY-minY+ 1)+minY;

                x= random.nextInt(maxX-minX+ 1)+minX;

                
                // The star is drawn at (starX, starY) for 31 frames (starFrame 0..30). On the next
                // frame it is not drawn, and a new position and sprite are chosen. The first cycle
                // draws it at (0, 0).
                if(starFrame>30) {
                	starFrame=0;
                	starY=y;
            		starX=x;
            		
            //---Pick a random star sprite for the new position
            		int starMin = 1;
            		int starMax = 4;
            		Random starRandom =new Random();
            		// nextInt(4) + 1 gives 1 to 4, so the sprite is one of starfly01 to starfly04,
            		// looked up by name at run time.
            		int starint=  starRandom.nextInt(starMax)+starMin;
            		
            		String txtStarFly= "starfly0"+starint;
            		
            		int starId = getResources().getIdentifier(txtStarFly,"drawable",getPackageName());
            		
            		Bitmap tempstar = BitmapFactory.decodeResource(getResources(), starId);
            		star = Bitmap.createScaledBitmap(tempstar, 70, 70, true);
            				
            	}else {
            	
            		starFrame++;
            	// Drawn last, so the star sits over the background and the flowers; starX and
            	// starY are its top-left corner.
            	c.drawBitmap(star,starX,starY, null);
            }
                

           
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The next frame is scheduled only after this canvas has been posted, and the
                // delay counts from here, so one frame takes interval plus the time drawPaper
                // needed.
                if (c != null) {
                    try {
                        holder.unlockCanvasAndPost(c);
                        mHandler.sendEmptyMessageDelayed(DRAW_MSG, interval);
                    } catch (IllegalArgumentException e) {
                    	
                    }
                }

            }
        }

        private float bgX = 0;
        /**
         * starFrame counts the frames the star has been shown at its current spot; backgroundFrame
         * is the counter drawBackground compares with RandomBGtimer.
         */
        private int starFrame = 0, backgroundFrame= 0, starY=0, starX=0;
        
        /**
         * Runs once per frame from drawPaper and also advances the switch counter, so the timer
         * counts drawn frames, not seconds.
         */
        private void drawBackground(Canvas c){
            try {
                // backgroundFrame counts frames since the last random switch, and only while
                // RandomBG is on. With RANDOM_BG 180 and interval 20, a switch comes after at least
                // 180 × 20 ms = 3.6 s. nextInt(9) + 1 selects background1..background9.
                if (RandomBG && RandomBGtimer<=backgroundFrame) {
                    backgroundFrame=0;
                    int min = 1;
					int max = 9;
					Random randoms = new Random();
					int nums = randoms.nextInt(max) + min;

					String txt= "background"+nums;

                    int backgroundId = getResources().getIdentifier(txt,"drawable", getPackageName());
                    
                    Bitmap temp=BitmapFactory.decodeResource(getResources(), backgroundId);
                    // Scaled to the stored canvas size so that drawing at (0, 0) fills the
                    // surface.
                    currentBackgroundBitmap = Bitmap.createScaledBitmap(temp, widthOfCanvas, heightOfCanvas, true);
                }else{
                	if(RandomBG){
                		backgroundFrame++;
                	}
                }
                
            
                // Any failure here, such as a null background, is logged and the frame goes on to
                // draw the flowers.
                c.drawBitmap(currentBackgroundBitmap, 0,0, paint);
                
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            // Events go to the detector, which calls onDown and the other listener methods below.
            super.onTouchEvent(event);
            detector.onTouchEvent(event);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            touchX = e.getX();
            touchY = e.getY();

            // Hit-tests the same flowers that drawPaper draws.
            int len = Math.min(amount, flowersList.size());

            for (int i = 0; i < len; i++) {
                Flowers flower = flowersList.get(i);
                // The centre is getX and getY plus half the bitmap's width and height.
                float centerX = flower.getX() + flower.getBitmap().getWidth()
                        / 2f;
                float centerY = flower.getY() + flower.getBitmap().getHeight()
                        / 2f;
                // A hit needs the centre within 80 px of the touch on both axes, a square, not a
                // circle. Example: centre (200, 300) and touch (260, 370) differ by 60 and 70, so
                // it hits; a touch at (290, 300) is 90 off in x and misses. Flowers already
                // touched are skipped.
                if (!flower.isTouched()
                        && Math.abs(centerX - touchX) <= 80
                        && Math.abs(centerY - touchY) <= 80) {
                    // A flower whose centre x equals the touch x exactly is left unmarked.
                    if (!(centerX == touchX)) {
                        flower.setTouched(true);
                    }
                }
            }
            return true;
        }

        /**
         * This and the gesture callbacks after it do nothing; only onDown affects the flowers.
         */
        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            return false;
        }

        /**
         * Applies one changed key to the fields. Interval, amount, direction and sound take effect
         * on the next frame, while OBJ_SCRNBG and OBJ_FALLNM act at once.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

            if (key.equals("OBJFALL_SPEED")) {

                String speedPreference = sharedPreferences.getString(key, "20");

                interval = Integer.parseInt(speedPreference);
            } else if (key.equals("OBJ_AMOUNT")) {
                String amountPreference = sharedPreferences.getString(key, "50");
                amount = Integer.parseInt(amountPreference);
            } else if (key.equals("OBJ_DIRECTION")) {
                if (sharedPreferences.getString(key, "0").equals("0")) {
                    fallingDown = true;
                } else {
                    fallingDown = false;
                }
            } else if (key.equals("AUDIO_VALUE")) {
                if (sharedPreferences.getString(key, "0").equals("1")) {
                    audio = true;
                } else {
                    audio = false;
                }
            } else if (key.equals("OBJ_SCRNBG")) {

                // Rebuilds the background now, scaled to the stored canvas size.
                backgroundFlag = sharedPreferences.getString(key, "0");

                updateBackgroundForIndex(backgroundFlag);

            } else if (key.equals("OBJ_FALLNM")) {
                colorFlag = sharedPreferences.getString(key, "0");
                // Clearing the list lets flowers made with the new colour replace the old ones
                // from the next spawn on.
                flowersList.clear();
            }else if (key.equals("RANDOM_BG")) {
              
                // Same mapping as in onCreate. backgroundFrame is not reset, so a shorter timer
                // can trigger a switch on the very next frame: a count of 500 already meets a new
                // timer of 180.
                String Dropview = sharedPreferences.getString(key, "0");
                if(Dropview.equals("0")) {
                	RandomBG=false;
                	RandomBGtimer= Integer.parseInt(Dropview);

                }else if(Dropview.equals("180")) {
                	RandomBG=true;
                	RandomBGtimer= Integer.parseInt(Dropview);

                }else if(Dropview.equals("600")) {
                	RandomBG=true;
                	RandomBGtimer= Integer.parseInt(Dropview);
                	
                }else if(Dropview.equals("3400")) {
                	RandomBG=true;
                	RandomBGtimer= Integer.parseInt(Dropview);
                	
                }else if(Dropview.equals("32000")) {
                	RandomBG=true;
                	RandomBGtimer= Integer.parseInt(Dropview);
                	
                }
            }
        }

        /**
         * Picks the background for an OBJ_SCRNBG value: "1" to "9" select background1 to
         * background9, and any other value, "0" included, selects background1. The old bitmap is
         * recycled first unless it already is. The result is scaled to widthOfCanvas ×
         * heightOfCanvas, so it needs the size read in onSurfaceCreated or onSurfaceChanged.
         */
        private void updateBackgroundForIndex(String index){
        
        	if(currentBackgroundBitmap != null && !currentBackgroundBitmap.isRecycled()){
        		System.out.println("Bitmap will be recycled!");
        		currentBackgroundBitmap.recycle();
        		currentBackgroundBitmap = null;
        	}

        	Bitmap temp; 
        	if(index.equals("1")){
        		temp = BitmapFactory.decodeResource(getResources(),
                        R.drawable.background1);
            } else if (index.equals("2")){
                temp = BitmapFactory.decodeResource(getResources(),
                        R.drawable.background2);
            } else if (index.equals("3")){
                temp = BitmapFactory.decodeResource(getResources(),
                        R.drawable.background3);
            } else if (index.equals("4")){
                temp = BitmapFactory.decodeResource(getResources(),
                        R.drawable.background4);
            } else if (index.equals("5")){
                temp = BitmapFactory.decodeResource(getResources(),
                        R.drawable.background5);
            } else if (index.equals("6")){
                temp = BitmapFactory.decodeResource(getResources(),
                        R.drawable.background6);
            } else if (index.equals("7")){
                temp = BitmapFactory.decodeResource(getResources(),
                        R.drawable.background7);
            } else if (index.equals("8")){
                temp = BitmapFactory.decodeResource(getResources(),
                        R.drawable.background8);
            } else if (index.equals("9")){
                temp = BitmapFactory.decodeResource(getResources(),
                        R.drawable.background9);
            } else {
                temp = BitmapFactory.decodeResource(getResources(),
                        R.drawable.background1);
            }

            currentBackgroundBitmap = Bitmap.createScaledBitmap(temp,
                    widthOfCanvas, heightOfCanvas, true);
        	
        }
        
        
        
    }
}
