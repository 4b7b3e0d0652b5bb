package com.cymelin.belmirs;

/**
 * What a track's tags say of it; a field the tags don't hold stays null.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String genre;
    public String year;
    public String artworkUrl;
    public String summary;
}
