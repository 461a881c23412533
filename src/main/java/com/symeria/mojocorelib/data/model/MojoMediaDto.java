/*
 * Holds one local media item (audio, image or video) with its URI, caption, thumbnail, date, size
 * and encoding, and carries it between Android components as a Parcelable. The Parcel constructor
 * reads fields in exactly the order writeToParcel writes them, so the two must change together.
 * makeMediaItem turns the item into a WordPress API Media object, choosing media and MIME type
 * from the type string. Equality and hashing use only id.
 */
package com.symeria.mojocorelib.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.symeria.athena.utils.MimeUtil;
import com.symeria.mojocorelib.videos.compression.EncodingType;
import com.symeria.wp_api_v2_client_android.model.Media;

public class MojoMediaDto implements Parcelable {
    public static final String TYPE_AUDIO = "audio";
    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_VIDEO = "video";
    /**
     * Only the three other type strings get a MIME type in makeMediaItem; this one falls into the
     * plain file branch with none set.
     */
    public static final String TYPE_VIDEO_ENC = "video_enc";

    public static final Parcelable.Creator<MojoMediaDto> CREATOR =
            new Parcelable.Creator<MojoMediaDto>() {
                public MojoMediaDto createFromParcel(Parcel in) {
                    return new MojoMediaDto(in);
                }

                public MojoMediaDto[] newArray(int size) {
                    return new MojoMediaDto[size];
                }
            };
    /**
     * -1 marks an item with no stored id; origId uses the same default.
     */
    public long id = -1;
    public String type;
    public String uri;
    public String caption;
    public String thumbnail;
    public long date;
    public long size;
    public EncodingType encodingType;
    public long origId = -1;
    public boolean exported = false;
    public boolean copyToLib = false;

    public MojoMediaDto() {
    }

    public MojoMediaDto(Parcel in) {
        this.id = in.readLong();
        this.type = in.readString();
        this.uri = in.readString();
        this.caption = in.readString();
        this.thumbnail = in.readString();
        this.date = in.readLong();
        this.size = in.readLong();
        String encoding = in.readString();
        // The enum travels as its name, with null kept as null; a name that EncodingType does not
        // define makes valueOf throw.
        this.encodingType = encoding == null ? null : EncodingType.valueOf(encoding);
        this.origId = in.readLong();
        this.exported = in.readByte() != 0;
        this.copyToLib = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(type);
        dest.writeString(uri);
        dest.writeString(caption);
        dest.writeString(thumbnail);
        dest.writeLong(date);
        dest.writeLong(size);
        dest.writeString(encodingType == null ? null : encodingType.name());
        dest.writeLong(origId);
        dest.writeByte((byte) (exported ? 1 : 0));
        dest.writeByte((byte) (copyToLib ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Media makeMediaItem() {
        Media mediaItem = new Media().withCaption(caption);
        // type must be non-null here or this throws; an unrecognised type still gets media type
        // file but no MIME type.
        if (type.equals(TYPE_IMAGE)) {
            mediaItem.setMediaType("image");
            mediaItem.setMimeType(MimeUtil.getImageMimeType(uri));
        } else {
            mediaItem.setMediaType("file");
            if (type.equals(TYPE_VIDEO)) {
                mediaItem.setMimeType(MimeUtil.getVideoMimeType(uri));
            } else if (type.equals(TYPE_AUDIO)) {
                mediaItem.setMimeType(MimeUtil.getAudioMimeType(uri));
            }
        }
        mediaItem.origType = type;
        mediaItem.origId = id;
        mediaItem.origUri = uri;
        return mediaItem;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MojoMediaDto that = (MojoMediaDto) o;

        // Only id decides equality, so two items that both still hold the default -1 compare
        // equal.
        return id == that.id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XORing its two halves, as Long.hashCode does; for id
        // -1 this gives 0xFFFFFFFF00000000, which truncates to 0.
        return (int) (id ^ (id >>> 32));
    }
}
