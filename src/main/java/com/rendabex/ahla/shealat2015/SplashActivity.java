/*
 * Shows the splash layout and opens Main after a countdown of one-second ticks, or at once on the
 * first touch. On each tick the Runnable decrements seconds and posts itself again while the count
 * stays above zero; at zero it starts Main and finishes.
 */
package com.rendabex.ahla.shealat2015;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;

public class SplashActivity  extends Activity {

    /**
     * Ticks left. Starting from 2, the first tick leaves 1 and posts again; the second tick
     * reaches 0 and opens Main, about two seconds after onCreate.
     */
    protected int seconds = 2;

    Handler handler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splashpage);

        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 1000);

    }

    private Runnable runnable = new Runnable() {

        @Override
        public void run() {

            long currentMilliseconds = System.currentTimeMillis();
            seconds--;

            if(seconds > 0) {

                handler.postAtTime(this, currentMilliseconds);
                handler.postDelayed(runnable, 1000);

            } else {

                Intent it = new Intent(SplashActivity.this, Main.class);
                startActivity(it);
                handler.removeCallbacks(runnable);
                finish();
            }

        }
    };

    @Override
    protected void onDestroy() {
        // A user who leaves with back has a tick pending; removing it keeps Main from opening.
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The first touch-down removes the pending ticks before opening Main, so the countdown
        // cannot start Main a second time.
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            handler.removeCallbacks(runnable);
            Intent it = new Intent(SplashActivity.this, Main.class);
            startActivity(it);
            finish();
        }
        return true;

    }
}
