/*
 * An immutable holder that MediaUtils.getAllMusic fills from MediaStore rows; the fields are set
 * once in the constructor and only read after that.
 */
package dev.video.studio.model;

/**
 * A device audio track: name, path and duration in ms.
 */
public class MusicModel {
    private String name;
    private String path;
    private long duration;

    public MusicModel(String name, String path, long duration) {
        this.name = name;
        this.path = path;
        this.duration = duration;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public long getDuration() {
        return duration;
    }
}
