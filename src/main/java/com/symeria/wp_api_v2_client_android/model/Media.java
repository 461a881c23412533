/*
 * Carries a media item between the REST client, the attachments table and Android components. Gson
 * fills and sends only the non-transient fields; AttachmentRepository fills the transient ones
 * from the row. The object can also pass through a Parcel, which writes and reads its fields in
 * one fixed order.
 */
package com.symeria.wp_api_v2_client_android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A media item of /wp/v2/media, with the local fields of its attachments row (never sent).
 * An id of -1 means not on the server.
 */
public class Media implements Parcelable {

    /**
     * Gson skips transient fields in both directions, so a server response never sets them, and a
     * media item parsed from JSON has them at their initial values.
     */
    public transient long rowId;
    /**
     * Stays -1 until the item is tied to a local file; this matches the origin_id column default.
     */
    public transient long origId = -1;
    public transient String origType;
    public transient String origUri;
    public transient int uploadState;
    public transient int mediaIndex;

    private long id = -1;
    private long post;
    private String type;
    private WPGeneric title;
    private WPGeneric caption;
    private String mediaType;
    private String mimeType;
    private String sourceUrl;

    public Media() {
    }

    public Media withId(long id) {
        this.id = id;
        return this;
    }

    public Media withPostId(long post) {
        this.post = post;
        return this;
    }

    public Media withType(String type) {
        this.type = type;
        return this;
    }

    public Media withTitle(String title) {
        // Only raw is set and rendered stays null; createMedia sends raw as the title part.
        this.title = new WPGeneric().withRaw(title);
        return this;
    }

    public Media withCaption(String caption) {
        this.caption = new WPGeneric().withRaw(caption);
        return this;
    }

    public Media withMediaType(String mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    public Media withMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    public Media withSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
        return this;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public long getId() {
        return id;
    }

    public long getPost() {
        return post;
    }

    public WPGeneric getTitle() {
        return title;
    }

    public WPGeneric getCaption() {
        return caption;
    }

    public String getMediaType() {
        return mediaType;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    /**
     * Reads in exactly the order writeToParcel writes, so a change to one must be matched in the
     * other or every later field is misread. Title and type are not in the parcel, so they come
     * back null, and the caption comes back with its raw text only.
     */
    protected Media(Parcel in) {
        rowId = in.readLong();
        origId = in.readLong();
        origType = in.readString();
        origUri = in.readString();
        uploadState = in.readInt();
        mediaIndex = in.readInt();
        id = in.readLong();
        post = in.readLong();
        String captionRaw = in.readString();
        // A null raw caption comes back as a null caption, not as an empty WPGeneric.
        caption = captionRaw != null ? new WPGeneric().withRaw(captionRaw) : null;
        mediaType = in.readString();
        mimeType = in.readString();
        sourceUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(rowId);
        dest.writeLong(origId);
        dest.writeString(origType);
        dest.writeString(origUri);
        dest.writeInt(uploadState);
        dest.writeInt(mediaIndex);
        dest.writeLong(id);
        dest.writeLong(post);
        dest.writeString(caption != null ? caption.getRaw() : null);
        dest.writeString(mediaType);
        dest.writeString(mimeType);
        dest.writeString(sourceUrl);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Parcelable requires this static field; Android looks it up by name to rebuild a Media from a
     * Parcel.
     */
    public static final Creator<Media> CREATOR = new Creator<Media>() {
        @Override
        public Media createFromParcel(Parcel in) {
            return new Media(in);
        }

        @Override
        public Media[] newArray(int size) {
            return new Media[size];
        }
    };
}
