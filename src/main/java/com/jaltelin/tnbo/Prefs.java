/*
 * Static helpers shared across screens: fixed date formats, zero-padded duration text, string
 * storage in a private SharedPreferences file named after the package, animated progress for
 * SeekBar and SeekArc views, and a record-name lookup through DescriptionDao. Each preference read
 * or write reaches the same file through getPrefs. The sign-in accessors are thin wrappers over
 * the generic save and get calls.
 */
package com.jaltelin.tnbo;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.SeekBar;

import com.jaltelin.tnbo.dao.DescriptionDao;

import java.text.SimpleDateFormat;
import java.util.Hashtable;

public class Prefs {
    public static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"),
            dateFormat = new SimpleDateFormat("yyyy-MM-dd"),
            monthFormat = new SimpleDateFormat("yyyy-MM");


    /**
     * Splits a count of seconds into hours, minutes and seconds. For example, 3725 gives 1 hour
     * with 125 left, then 2 minutes and 5 seconds, so "01:02:05". Hours are not capped, so 360000
     * gives "100:00:00".
     */
    public static String formatDuration(int duration) {
        int hours = duration / 3600;
        int remainder = duration % 3600;
        int minutes = remainder / 60;
        remainder = remainder % 60;

        return Prefs.twoDigits(hours) + ":" + Prefs.twoDigits(minutes) + ":" + Prefs.twoDigits(remainder);
    }

    /**
     * Pads only values below 10: 7 becomes "07" and 42 stays "42".
     */
    public static String twoDigits(int num) {
        return (num < 10) ? "0" + num : "" + num;
    }


    private static Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    private static Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(
                context.getPackageName(), Context.MODE_PRIVATE);
    }

    // Save arbitrary value
    public static void savePreference(Context context, String key, String value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString(key, value);
        // commit writes synchronously and returns only after the write finishes.
        editor.commit();
    }

    // Get arbitrary value
    public static String getPreference(Context context, String key,
                                       String defaultValue) {
        return getPrefs(context).getString(key, defaultValue);
    }

    // Reads the stored sign-in value from shared preferences.
    public static String getSignIn(Context context) {
        // Returns the fixed default string when no sign-in value has been saved.
        return getPreference(context, "signIn", "00000000");
    }

    public static void setSignIn(Context context, String signIn) {
        savePreference(context, "signIn", signIn);
    }

    public static void animateProgress(final View view, int progress){
        animateProgress(view, progress, 1000);
    }

    /**
     * Counts from 0 up to progress over duration milliseconds and pushes each value into the view.
     * For any view that is neither a SeekBar nor a SeekArc, the animation still runs but changes
     * nothing.
     */
    public static void animateProgress(final View view, int progress, int duration){
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, progress);
        valueAnimator.setDuration(duration);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator value) {
                int curValue = (Integer) value.getAnimatedValue();

                if (view instanceof SeekBar){
                    ((SeekBar) view).setProgress(curValue);
                }

                if(view instanceof SeekArc){
                    ((SeekArc) view).setProgress(curValue);
                }
            }
        });

        valueAnimator.start();
    }

    private static Hashtable<String, String> cache = new Hashtable<>();

    public static String loadRecordValue(Context context, String tagId){
        // A new DescriptionDao is built on each call; when no record matches the tag id, the
        // literal "Peach" is returned instead of null.
        DescriptionDao description = new DescriptionDao(context).findByTagId(tagId);

        if(description == null){
            return "Peach";
        }
        return description.name;
    }
}
