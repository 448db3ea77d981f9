/*
 * Ten segments, each a vertical seek bar with a white highlight view, driven by a static animator
 * that lights them one after another. attachSegments fills a container and keeps it; startCycle
 * posts a runnable that, every 200 ms, hides the last lit segment and shows the next. stopCycle
 * cancels the runnable and fades the lit segment out. Container, position, lit segment and handler
 * are static, so all instances share one cycle, and attachSegments must run before startCycle.
 */
package com.jaltelin.tnbo;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class SegmentView extends RelativeLayout {

    private View whiteView;

    public VerticalSeekBar seekBar;
    private Animation fadeAnimation;

    public SegmentView(Context context) {
        super(context);

        View view =
                LayoutInflater.from(context).inflate(R.layout.cuseekbar_layout, this, true);

        this.seekBar = ((VerticalSeekBar) view.findViewById(R.id.seekBar));

        this.whiteView = view.findViewById(R.id.whiteView);
    }

    public static SegmentView getSegment(int index) {
        return ((SegmentView) container.getChildAt(index));
    }

    /**
     * getSegment casts the child at a position directly, so the container should hold only these
     * ten views. Calling this again appends ten more and replaces the stored container.
     */
    public static void attachSegments(LinearLayout container, Context context){
        for (int i = 0; i < 10; i++) {
            container.addView(new SegmentView(context));
        }

        SegmentView.container = container;
    }

    public static void startCycle(int index) {
        // Once a run has lit a segment, further calls are ignored until stopCycle clears current.
        // Before that, a second call just replaces the start position, and removeCallbacks keeps
        // only one run queued.
        if (current!=null){
            return;
        }
        SegmentView.index = index;
        Log.v("1", "nnnnnnn ObjectLogRuntime "+SegmentView.index);
        handler.removeCallbacks(cycleRunnable);
        handler.post(cycleRunnable);
    }

    public static void stopCycle() {
        handler.removeCallbacks(cycleRunnable);
        if(current!=null){
            current.fadeOut();
        }
        current = null;
    }

    /**
     * Shows the highlight at full opacity, fades it to transparent over 200 ms, then hides it when
     * the fade ends.
     */
    public void fadeOut() {
        show();

        fadeAnimation = new AlphaAnimation(1f, 0f);
        fadeAnimation.setDuration(200);
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hide();
                Log.v("1", "nnnnnnn onAnimationEnd ");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        whiteView.startAnimation(fadeAnimation);
    }

    public void show() {
        whiteView.setVisibility(VISIBLE);
    }

    public void hide() {
        whiteView.setVisibility(INVISIBLE);
    }

    private static int index;

    private static SegmentView current;

    private static Handler handler = new Handler();

    // Highlights the next of the ten segments every 200 ms.
    private static Runnable cycleRunnable = new Runnable() {
        @Override
        public void run() {

            if (current != null)
                current.hide();


            // Position index lights child (index - 1) % 10. Starting at 3 lights child 2, then
            // child 3, and so on; index 10 lights child 9, and index 11 wraps around to child 0.
            current = getSegment((index - 1) % 10);

            index++;

            current.show();

            handler.postDelayed(this, 200);
        }
    };

    private static LinearLayout container;
}
