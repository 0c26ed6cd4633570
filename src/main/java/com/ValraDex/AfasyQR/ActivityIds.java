package com.ValraDex.AfasyQR;

import android.content.Context;

import java.util.Arrays;

/**
 * Numbers the podcast screens by their place in the activity_000_classes array.
 */
public class ActivityIds {
    /**
     * -1 for a class that is not listed.
     */
    public static int getId(Context context, String className) {
        return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).indexOf(className);
    }
}
