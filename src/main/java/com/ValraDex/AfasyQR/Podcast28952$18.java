package com.ValraDex.AfasyQR;

import android.widget.Toast;

final class Podcast28952$18 implements Runnable {
    final Podcast28952 activity;
    Podcast28952$18(Podcast28952 podcast) {
        activity = podcast;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // The literal 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
