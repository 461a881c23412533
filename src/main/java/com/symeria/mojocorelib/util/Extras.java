/*
 * Shared constants: time spans in milliseconds, intent action names, intent extra keys and two
 * result codes. Senders and receivers, such as Broadcaster, ActivityUtil and the components
 * listening to them, must use these same strings for actions and extras to match.
 */
package com.symeria.mojocorelib.util;

public class Extras {

    /**
     * Derived durations: MINUTE_MILLIS is 60,000 and HOUR_MILLIS is 3,600,000.
     */
    public static final long SECOND_MILLIS = 1000;
    public static final long MINUTE_MILLIS = 60 * SECOND_MILLIS;
    public static final long HOUR_MILLIS = 60 * MINUTE_MILLIS;

    /**
     * Prefix for action names; for example, ACTION_POST_UPLOAD_FINISHED is
     * com.symeria.mojocorelib.action.post.uploaded.
     */
    public static final String ACTION = "com.symeria.mojocorelib.action.";

    public static final String ACTION_ARTICLE_RELOAD_SECTION = ACTION + "article.reload_sections";

    public static final String ACTION_POST_UPLOAD_STATUS = ACTION + "post.upload_status";
    public static final String ACTION_POST_UPLOAD_FINISHED = ACTION + "post.uploaded";
    /**
     * The audio recorder actions sit under the article segment, like the section reload action,
     * not under post.
     */
    public static final String ACTION_AUDIO_RECORDER_DELETE = ACTION + "article.audio_recorder_delete";
    public static final String ACTION_AUDIO_RECORDER_PROGRESS = ACTION + "article.audio_recorder_progress";
    public static final String ACTION_AUDIO_RECORDER_STOP = ACTION + "article.audio_recorder_stop";

    /**
     * Written out in full, but the value equals ACTION plus mojo.media.migrate, so it follows the
     * same prefix as the others.
     */
    public static final String ACTION_MOJO_MEDIA_MIGRATE = "com.symeria.mojocorelib.action.mojo.media.migrate";

    /**
     * Likewise equals ACTION plus mojo.chat_received.
     */
    public static final String ACTION_MOJO_CHAT_RECEIVED = "com.symeria.mojocorelib.action.mojo.chat_received";

    public static final String ACTION_POST_FROM_MOJO_MEDIA = ACTION + "post.from_mojo_media";

    public static final String ACTION_CONFIRM_UPLOAD_START = ACTION + "post.confirm.upload.start";
    public static final String ACTION_CONFIRM_DRIVE_UPLOAD_START = ACTION + "post.confirm.drive.upload.start";
    public static final String ACTION_DRIVE_UPLOADED = ACTION + "drive.uploaded";

    public static final String ACTION_POST_FILTER_SELECTED = ACTION + "post.filter_selected";
    public static final String ACTION_DECODE_GPS = ACTION + "location.decode.gps";
    public static final String ACTION_DECODE_ADDRESS = ACTION + "location.decode.address";

    /**
     * Prefix for extra keys. Key text and constant name differ in places: EXTRA_POST_ID ends in
     * article_id.
     */
    public static final String EXTRAS = "com.symeria.mojocorelib.extra.";
    public static final String EXTRA_MESSAGE = EXTRAS + "msg";
    public static final String EXTRA_POST_ID = EXTRAS + "article_id";
    public static final String EXTRA_POST_INDEX = EXTRAS + "post_index";
    public static final String EXTRA_MEDIA_RESOURCE_URI = EXTRAS + "resource_uri";
    public static final String EXTRA_MEDIA_RESOURCE_THUMB = EXTRAS + "resource_thumb";
    public static final String EXTRA_MEDIA_RESOURCE_TYPE = EXTRAS + "resource_type";
    public static final String EXTRA_MEDIA_RESOURCE_CAPTION = EXTRAS + "resource_caption";

    public static final String EXTRA_MEDIA_LIST = EXTRAS + "media_item_list";
    public static final String EXTRA_MEDIA_POSITION = EXTRAS + "media_item_position";

    public static final String EXTRA_MEDIA_ITEM_ID = EXTRAS + "media.item_id";

    /**
     * Location keys are grouped under location., from GPS coordinates and the location object to
     * address data and a result receiver.
     */
    public static final String EXTRA_GPS_LOCATION = EXTRAS + "location.gps_coordinates";
    public static final String EXTRA_LOCATION = EXTRAS + "location.object";
    public static final String EXTRA_ADDRESS_DATA = EXTRAS + "location.address_data";
    public static final String EXTRA_RECEIVER = EXTRAS + "location.address.receiver";

    /**
     * Keys for upload request data: the post location, image, video and audio media, whether to
     * convert video, and whether to upload as private.
     */
    public static final String EXTRA_UPLOAD_LOCATION = EXTRAS + "upload.post_location";
    public static final String EXTRA_UPLOAD_MEDIA_IMAGES = EXTRAS + "upload.media_images";
    public static final String EXTRA_UPLOAD_MEDIA_VIDEOS = EXTRAS + "upload.media_videos";
    public static final String EXTRA_UPLOAD_MEDIA_AUDIO = EXTRAS + "upload.media_audio";
    public static final String EXTRA_UPLOAD_VIDEO_CONVERT = EXTRAS + "upload.post_video_convert";
    public static final String EXTRA_UPLOAD_AS_PRIVATE = EXTRAS + "upload.post.as_private";

    public static final String EXTRA_FILTER_POSTS = EXTRAS + "filter_posts";
    public static final String EXTRA_FILTER_COUNTS = EXTRAS + "filter_counts";
    public static final String EXTRA_MOJO_ACTIVITY_HOME_UP = EXTRAS + "home_up.enabled";

    public static final String EXTRA_LOC_ADDRESS = EXTRAS + "loc_address";
    public static final String EXTRA_LOC_LATITUDE = EXTRAS + "loc_latitude";
    public static final String EXTRA_LOC_LONGITUDE = EXTRAS + "loc_longitude";

    public static final String EXTRA_AUDIO_PROGRESS = EXTRAS + "audio_progress";
    public static final String EXTRA_MEDIA_PATH = EXTRAS + "media_path";
    public static final String EXTRA_MEDIA_TYPE = EXTRAS + "media_type";

    public static final String EXTRA_MOJO_FRAGMENT = EXTRAS + "mojo_frag";
    public static final String EXTRA_MOJO_MEDIA_PUBLIC = EXTRAS + "mojo_media.public";

    /**
     * Has no EXTRAS prefix; the key is just post.from_media.
     */
    public static final String EXTRA_POST_FROM_MEDIA = "post.from_media";

    /**
     * Result codes: 0 means success and 1 means failure.
     */
    public static final int RESULT_SUCCESS =0;
    public static final int RESULT_FAILED=1;

}
