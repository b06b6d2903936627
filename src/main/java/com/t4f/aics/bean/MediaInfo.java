/*
 * Holds one media item, made up of an id, a url and a video flag, and makes it Parcelable. The
 * parcel constructor reads the fields in exactly the order writeToParcel writes them. The flag is
 * stored as one byte, 1 for true and 0 for false, so changing either method means changing the
 * other to match.
 */
package com.t4f.aics.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class MediaInfo implements Parcelable {
    private String uniqueId;
    private String url;
    private boolean video;

    public MediaInfo() {
    }

    protected MediaInfo(Parcel in) {
        uniqueId = in.readString();
        url = in.readString();
        // Any nonzero byte reads as true, which matches the 1 that writeToParcel writes.
        video = in.readByte() != 0;
    }

    public static final Creator<MediaInfo> CREATOR = new Creator<MediaInfo>() {
        @Override
        public MediaInfo createFromParcel(Parcel in) {
            return new MediaInfo(in);
        }

        @Override
        public MediaInfo[] newArray(int size) {
            return new MediaInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uniqueId);
        dest.writeString(url);
        dest.writeByte((byte) (video ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }
}
