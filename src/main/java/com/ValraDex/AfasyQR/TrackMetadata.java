package com.ValraDex.AfasyQR;

/**
 * What an episode's media says of itself.
 */
public class TrackMetadata {
    public String artist;
    public String album;
    public String genre;
}
