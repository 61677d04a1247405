package com.velvevia.lagu_letto_band.lengkap_offline;

/**
 * One track of a playlist: its file (a uri or a path), title, description and type.
 */
public class AudioItem {
    public final String file;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(final String file, final String title, final String description, final String type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
