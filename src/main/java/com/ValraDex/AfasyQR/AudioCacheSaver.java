package com.ValraDex.AfasyQR;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered with AudioCacheService under a file name to the app file of
 * that name and reports SAVED or ERROR. It runs as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.ValraDex.AfasyQR.extra.";
    private static final int NOTIFICATION_ID = 0x5a7e0001;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts service in the foreground with a plain notification on the "audio_cache" channel, as
     * required of services started with startForegroundService.
     */
    static void startForeground(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    /**
     * Replaces the app file fileName with the contents of map.
     */
    static void writeMap(Context context, String fileName, AudioCacheMap map) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            map.write(out);
        }
    }

    /**
     * Enters the foreground on every start, on the main thread, so it happens in time even while
     * an earlier request is still being written.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        if (map != null) {
            try {
                writeMap(this, fileName, map);
                result = "SAVED";
            } catch (IOException ignore) {
            }
        }

        Intent reply = new Intent("com.ValraDex.AfasyQR.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
