package com.cymelin.belmirs;

import java.io.Serializable;

/**
 * One track of a playlist: its name, where its audio is, and what the playlist says of it.
 */
public class AudioItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public String title;
    public String location;
    public String description;
    public String artist;
    public String type;

    public AudioItem(String title, String location, String description, String type) {
        this.title = title;
        this.location = location;
        this.description = description;
        this.type = type;
    }
}
