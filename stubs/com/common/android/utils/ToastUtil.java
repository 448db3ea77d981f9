package com.common.android.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Stand-in for the outside utility library's ToastUtil (no registry serves it): shows a short toast.
 */
public class ToastUtil {

    public static void show(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
