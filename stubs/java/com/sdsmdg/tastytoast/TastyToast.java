/*
 * Stand-in for the TastyToast library, which no package registry serves: it shows a plain Android
 * Toast of the given text and length; the toast type only chose the original's look.
 */
package com.sdsmdg.tastytoast;

import android.content.Context;
import android.widget.Toast;

public class TastyToast {
    public static final int LENGTH_SHORT = Toast.LENGTH_SHORT;
    public static final int INFO = 4;

    public static Toast makeText(Context context, String msg, int length, int type) {
        Toast toast = Toast.makeText(context, msg, length);
        toast.show();
        return toast;
    }
}
