package com.ValraDex.AfasyQR;

import android.os.Environment;

/**
 * Asks the platform on every call, since storage can be mounted and removed at any time.
 */
public class StorageChecker {
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
