/*
 * Runs a small star-guessing game: three slowly turning stars sit on a triangle around the screen
 * centre, the player touches one to choose it, and after each countdown round a random star is
 * picked and the choice is scored. A 50 ms Handler tick in runnable advances the rotation and
 * round timers and calls draw_stars, which erases one full-screen bitmap shown by the image view
 * and redraws the timer dots and stars onto it. Touch input only sets cp and redraws; the tick
 * reads cp when a round ends, plays a hit or miss sound, adjusts score and clears cp. When score
 * reaches 0, mode 0 freezes play until the next touch resets the game. Lifecycle methods stop and
 * restart the tick and the looping song.
 */
package melmelio.tester.kom.stars;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Random;

public class MainActivity extends AppCompatActivity {

    Activity activity;
    RelativeLayout rl1;
    TextView tv, tv2, tv3, tv4;
    ImageView imv;
    Canvas cbtm, cbtm2, cbtm3;
    Bitmap btm, btm2, btm3, btm4, btm5, btm6, btm7, btm8 ;
    Handler handler;
    Matrix matrix;
    Random rand;
    Paint pnt;
    myView ncv;
    SoundPool soundPool;
    int mySoundId1, mySoundId2, mySoundId3;
    int myStreamId1;
    /**
     * xm and ym are the display width and height in pixels; dm is the larger and dmm the smaller
     * of the two, and dmm sizes stars, dots and strokes so they fit either orientation.
     */
    int dm, dmm, xm, ym;
    float angle1, angle2, angle3;
    float angleStep1, angleStep2, angleStep3;

    float d;
    int  myinterval = 50, start =0;
    int  score = 20;
    /**
     * mode 1 means play runs and 0 means the game is over; tme counts ticks played and count1
     * counts correct guesses.
     */
    int mode = 1, tme =0, count1 = 0;
    /**
     * Star the player chose this round: 0 for none, otherwise 1 top, 2 bottom left, 3 bottom
     * right, as set by get_cp.
     */
    int cp = 0;
    /**
     * tm1 counts ticks of the current round; tm2 counts the ticks the round result stays on screen
     * before tm1 starts again.
     */
    int tm1 = 0, tm2 = 0;
    int roundTicks = 40;
    int MAX_SOUND_POOL_STREAMS = 3;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        activity = this;
        ncv = new myView(activity);
        setContentView(ncv);

        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(getApplicationContext());
        // rl1 is never assigned, so it is null here and the call returns the layout's own root
        // view unattached, which addContentView then places.
        View updatedLayout = layoutInflaterAndroid.inflate(R.layout.activity_main, rl1);
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        addContentView(updatedLayout, lp);

        get_screenmax();

        matrix = new Matrix();

        tv =  findViewById( R.id.textview );
        tv2 =  findViewById( R.id.textView2 );
        tv3 =  findViewById( R.id.textView3 );
        tv4 =  findViewById( R.id.textview4 );
        imv =  findViewById( R.id.imageView );

        imv.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent me) {
                int act = me.getAction();
                float x = me.getX();
                float y = me.getY();
                switch (act) {
                    case MotionEvent.ACTION_DOWN:
                        // A touch after the game ended restarts it with fresh score and counters,
                        // then also counts as a choice.
                        if (score == 0){
                            tv.setText("Go");
                            soundPool.resume( myStreamId1 );
                            score = 20;
                            mode =1;
                            cp = 0;
                            count1= 0;
                            tme =0;
                        }
                        // The touch only records the chosen star; it is scored later, when the
                        // tick finishes the round.
                        get_cp( x, y);
                        draw_stars( -1);
                        break;
                }

                return true;

            }
        });


        soundPool = new SoundPool( MAX_SOUND_POOL_STREAMS, AudioManager.STREAM_MUSIC, 100 );
// --C--Load the sounds
        mySoundId1 = soundPool.load( getApplicationContext(), R.raw.song1, 1 );
        mySoundId2 = soundPool.load( getApplicationContext(), R.raw.bel1, 1 );
        mySoundId3 = soundPool.load( getApplicationContext(), R.raw.fout1kort, 1 );
// --C--Define paint
        pnt = new Paint();
        pnt.setStyle( Paint.Style.STROKE );
        // The stroke scales with the short side, e.g. dmm 1080 gives 1080*10/480 = 22.5 px.
        pnt.setStrokeWidth( dmm * 10/ (float) 480 );
        pnt.setARGB( 80, 0, 0, 255 );

// --C--create bitmap to draw the stars and timer on
        btm = Bitmap.createBitmap( xm, ym, Bitmap.Config.ARGB_8888);
        cbtm = new Canvas(btm);
        imv.setImageBitmap(btm);

        btm4 = BitmapFactory.decodeResource( getResources(), R.drawable.stars1 );
        btm5 = BitmapFactory.decodeResource( getResources(), R.drawable.stars2 );
        btm6 = BitmapFactory.decodeResource( getResources(), R.drawable.stars3 );
        btm7 = BitmapFactory.decodeResource( getResources(), R.drawable.stars4 );
        btm8 = BitmapFactory.decodeResource( getResources(), R.drawable.circle);
        draw_stars( -1 );


        rand = new Random();
        // 0.5 minus a value in [0, 1) gives a step in (-0.5, 0.5] degrees per tick, so each star
        // turns slowly at its own speed and in either direction.
        angleStep1  = (float) 0.5 - rand.nextFloat();
        angleStep2  = (float) 0.5 - rand.nextFloat();
        angleStep3  = (float) 0.5 - rand.nextFloat();

        keep_screen_on();

        handler = new Handler();
        // runnable reposts itself at its end, so this one post starts the whole loop.
        handler.postDelayed( runnable, myinterval );


    }
        // Draws three stars on a triangle around the screen centre
        void draw_stars( int pick){

         // d2 is the distance from the centre to each star and d3 half the drawn star width,
         // subtracted so each star is centred on its vertex; d4 and d5 place the lower vertices 30
         // degrees below horizontal. With dmm 1080: d2 ≈ 334, d3 = 189, d4 ≈ 290, d5 ≈ 167.
         float d2 = dmm/3.23f;
         float d3 = dmm*0.7f/4;
         float d4 = (float) (Math.cos(Math.toRadians(30)) * d2) ;
         float d5 = (float) (Math.sin(Math.toRadians(30)) * d2) ;

            // Clearing to transparent first keeps earlier frames and old rotations from piling up.
            btm.eraseColor( 0x00000000);
            draw_timer();
            draw_star(xm/2 - d3, ym/2 - d2 - d3, pick, 1);
            draw_star(xm/2 - d4 - d3, ym/2 + d5 - d3, pick, 2);
            draw_star(xm/2 + d4 - d3, ym/2 + d5 - d3, pick, 3);

         ncv.invalidate();
        }
// --C--Draw timer
        void draw_timer(){
            // One dot per remaining tick on a 100 px circle, 360/roundTicks = 9 degrees apart, so dots
            // vanish as tm1 grows.
            for (int n =0; n< (roundTicks - tm1); n++) {
                float x1 = 0;
                float y1 = 0;
                int rr = 100;
                // Negative angles with sin for x and cos for y start at the bottom of the circle
                // and run clockwise on screen.
                double d = n * (float) (-360) / roundTicks;

                x1 = rr * (float) Math.sin(Math.toRadians(d));
                y1 = rr * (float) Math.cos(Math.toRadians(d));
                // dmm/45 is integer division, e.g. 1080/45 = 24 px dot radius.
                cbtm.drawCircle(xm/2 + x1, ym/2 + y1, dmm/45, pnt);
            }
        }
    void draw_star(float x1, float y1, int pick, int id){
        // Scales the image to dmm*0.35 wide; g3 is half that, so the rotation pivots about the
        // middle of the scaled width before the star is moved into place.
        float g2 =  dmm * 0.7f / (btm4.getWidth() * 2);
        float g3 = dmm * 0.7f / 4;

        matrix.reset();
        matrix.setScale(g2, g2);
        matrix.postRotate(id == 1 ? angle1 : id == 2 ? angle2 : angle3, g3, g3);
        matrix.postTranslate(x1, y1);
        // The bitmap depends only on pick and cp, not id, so all three stars share it; pick -1
        // never equals cp, which is 0 to 3. The circle overlay marks only the selected star.
        if  (pick == cp) {
            cbtm.drawBitmap(btm6, matrix, null);
        }
        else if (pick == -1){
            cbtm.drawBitmap(btm4, matrix, null);
        }
        else {
            cbtm.drawBitmap(btm7, matrix, null);
        }

        if (cp == id ){
            cbtm.drawBitmap(btm8, matrix, null);
        }

    }
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
 // --C--Run
            if (mode ==1) {
                tme++;
// --C--Rotate stars
                angle1 = angle1 + angleStep1;
                if (angle1 > 360) angle1 = angle1 - 360;
                angle2 = angle2 + angleStep2;
                if (angle2 > 360) angle2 = angle2 - 360;
                angle3 = angle3 + angleStep3;
                if (angle3 > 360) angle3 = angle3 - 360;


// --C--Pick a random star and check the player's choice
                if (tm2 == 0) tm1++;
                if (tm1 > roundTicks){
                    tm1 = 0;
                    // nextInt(3)+1 gives 1 to 3, matching the star ids, so cp 0 (no touch) always
                    // misses.
                    int pick = rand.nextInt(3) + 1;
                    if (cp == pick) {
                        soundPool.play(mySoundId2, 1 , 1, 1, 0, 1.0f);
                        score++;
                        count1++;
                        // Drawn before cp is cleared, so the result frame still circles the chosen
                        // star.
                        draw_stars(pick);
                     }
                    else {
                        soundPool.play(mySoundId3, 1 , 1, 1, 0, 1.0f);
                        score--;
                        if (score ==0) {
                            // Game over: the song pauses and mode 0 stops all updates below while
                            // the tick keeps running.
                            soundPool.pause(myStreamId1);
                            mode = 0;
                        }
                        draw_stars(pick);
                    }
                    cp = 0;
                }
                // After a round ends tm1 stays 0 and tm2 counts to 20, so the result frame stays
                // for 20 ticks (about 1 s) without a redraw; tm2 back at 0 lets tm1 restart the
                // countdown.
                if (tm1 == 0){
                    tm2++;
                    if (tm2 == 20) tm2 = 0;
                }
                else {
                    draw_stars( -1);
                }
 // --C--Display score
                tv2.setText("Good:" + Integer.toString(count1));
                tv3.setText("Points:" + Integer.toString(score));
                // 20 ticks of 50 ms make roughly one second.
                tv4.setText("Time:" + Integer.toString(tme/20));
                ncv.invalidate();

                if (start == 0){
//--C--Start sound
                    myStreamId1 = soundPool.play(mySoundId1, 1 , 1, 1, -1, 1.0f);
                    // Stream 0 means the song is still loading; start stays 0 so a later tick tries again.
                    if (myStreamId1 != 0) start = 1;
                }
            }
            if (mode ==0) {
                tv.setText( "Play ?" );
            }

            // Reposting every tick, even in mode 0, keeps the loop alive, so a restart by touch
            // resumes at once.
            handler.postDelayed( runnable, myinterval );

        }


    };


    private void get_screenmax(){
        DisplayMetrics dmx = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dmx);
        if (dmx != null) {
            ym = dmx.heightPixels;
            xm = dmx.widthPixels;
            // E.g. 1080 x 1920 gives dm 1920 and dmm 1080.
            if (xm > ym ) dm = xm; else dm = ym;
            if (xm > ym ) dmm = ym; else dmm = xm;
        }
    }
    // Top half selects star 1, bottom left star 2, bottom right star 3
    void get_cp(float x, float y){
        if (y < ym /2) cp=1;
        else if (x < xm/2) cp =2;
        else cp=3;

    }

// --C--Class for custom view


    public class myView extends View {


        /**
         * onDraw is empty, so this view only serves as the base content under the inflated layout;
         * all visible drawing goes into btm.
         */
        public myView(Context context) {

            super(context);

        }

        @Override

        public void onDraw(Canvas canvas) {

        }
    }


// --C--Pause
    @Override
    protected void onPause() {

        super.onPause();
        // Stopping the tick freezes the game while the activity is hidden.
        handler.removeCallbacks( runnable );
        soundPool.pause(myStreamId1);

    }

// --C--Resume
    @Override
    protected void onResume() {

        super.onResume();
        // onResume also runs after onCreate, which already posted runnable; removing first keeps
        // one tick loop instead of two running at double speed.
        handler.removeCallbacks( runnable );
        handler.postDelayed( runnable, myinterval );
        soundPool.resume( myStreamId1);

    }


// --C--Destroy

    @Override
    protected void onDestroy() {

        super.onDestroy();
        restore_screen();
        // Frees the loaded sounds; the pool is not used after this.
        soundPool.release();
    }

// --C--Keep screen on


    void keep_screen_on(){
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Keeps the display awake during play.
        lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        getWindow().setAttributes( lp );

    }
    void restore_screen(){
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // -1 lets the screen use its normal brightness instead of a window override.
        lp.screenBrightness = -1f;
        getWindow().setAttributes(lp);
    }


}
