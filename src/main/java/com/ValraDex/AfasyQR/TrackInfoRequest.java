package com.ValraDex.AfasyQR;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks an episode's server whether its media can be had, on the calling thread, and answers
 * through the callback.
 */
public class TrackInfoRequest {
    /** The server could not be reached. */
    public static final int ERROR_UNREACHABLE = -1;
    /** The server answered with an error status. */
    public static final int ERROR_STATUS = -3;

    private final String uri;
    private final Callback callback;

    public interface Callback {
        void onTrackInfo(TrackInfo trackInfo);

        void onError(String message, int code);
    }

    public TrackInfoRequest(String uri, Callback callback) {
        this.uri = uri;
        this.callback = callback;
    }

    /**
     * Returns false once the callback has had onError.
     */
    public boolean run() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setRequestMethod("HEAD");
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                callback.onError("HTTP " + status + " " + connection.getResponseMessage(), ERROR_STATUS);
                return false;
            }
        } catch (IOException e) {
            callback.onError(e.toString(), ERROR_UNREACHABLE);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        callback.onTrackInfo(new TrackInfo(uri));
        return true;
    }
}
