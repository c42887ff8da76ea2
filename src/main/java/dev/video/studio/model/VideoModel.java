/*
 * Holds one video row from MediaUtils.getVideos and can travel between components as a Parcelable;
 * the four strings are written to and read from the Parcel in the same order.
 */
package dev.video.studio.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A device video: name, path, duration as a millisecond string and resolution "WxH".
 */
public class VideoModel implements Parcelable {
    private String name;
    private String path;
    private String duration;
    private String resolution;

    public VideoModel(String name, String path, String duration, String resolution) {
        this.name = name;
        this.path = path;
        this.duration = duration;
        this.resolution = resolution;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side without
     * the other mixes up the values.
     */
    protected VideoModel(Parcel in) {
        name = in.readString();
        path = in.readString();
        duration = in.readString();
        resolution = in.readString();
    }

    /**
     * Parcelable requires this static CREATOR to rebuild single objects and typed arrays from a
     * Parcel.
     */
    public static final Creator<VideoModel> CREATOR = new Creator<VideoModel>() {
        @Override
        public VideoModel createFromParcel(Parcel in) {
            return new VideoModel(in);
        }

        @Override
        public VideoModel[] newArray(int size) {
            return new VideoModel[size];
        }
    };

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getDuration() {
        return duration;
    }

    public String getResolution() {
        return resolution;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(path);
        dest.writeString(duration);
        dest.writeString(resolution);
    }
}
