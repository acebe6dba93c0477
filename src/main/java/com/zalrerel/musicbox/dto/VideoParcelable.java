/*
 * Carries a video's title, keyword, YouTube id and banner across an intent as a Parcelable.
 * writeToParcel writes the four strings in a fixed order, and CREATOR reads them back in that same
 * order into the constructor.
 */
package com.zalrerel.musicbox.dto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A video of a list handed to the YouTube player through an intent.
 */
public class VideoParcelable implements Parcelable {
    private final String title;
    private final String keyword;
    private final String youtubeId;
    private final String banner;

    public VideoParcelable(String title, String keyword, String youtubeId, String banner) {
        this.title = title;
        this.keyword = keyword;
        this.youtubeId = youtubeId;
        this.banner = banner;
    }

    public String getTitle() {
        return title;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getYoutubeId() {
        return youtubeId;
    }

    public String getBanner() {
        return banner;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the read order in createFromParcel. All four fields are
        // strings, so swapping two writes would swap those fields on the receiving side without
        // any error.
        dest.writeString(title);
        dest.writeString(keyword);
        dest.writeString(youtubeId);
        dest.writeString(banner);
    }

    public static final Creator<VideoParcelable> CREATOR = new Creator<VideoParcelable>() {
        @Override
        public VideoParcelable createFromParcel(Parcel in) {
            // Java evaluates the arguments from left to right, so the four reads fill title,
            // keyword, youtubeId and banner in the order they were written.
            return new VideoParcelable(in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public VideoParcelable[] newArray(int size) {
            return new VideoParcelable[size];
        }
    };
}
