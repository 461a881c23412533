/*
 * Builds the rows of a media details view for one file, as a list of MediaMetadata entries that
 * each hold an icon, a header and a sub text. exec branches on the media type. Images read their
 * capture time, dimensions and camera settings from EXIF tags. Videos take their dimensions from
 * MediaMetadataRetriever, and audio gets only a date row and a path row. Rows are added date
 * first, then the path row, then a camera row for images whose maker tag is set.
 */
package com.symeria.mojodroid.data.tasks.mojomedia;

import android.content.Context;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.mojocorelib.data.task.MojoAsyncTask;
import com.symeria.mojocorelib.util.AmazonUtil;
import com.symeria.mojodroid.R;
import com.symeria.mojodroid.data.model.MediaMetadata;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ReadExifDataTask extends MojoAsyncTask<List<MediaMetadata>> {
    /**
     * Expected to be "image", "video" or "audio", and it must not be null because exec calls
     * equals on it; any other value makes exec return an empty list.
     */
    private String mediaType;
    /**
     * Used both to open the file for metadata and as the header text of the path row.
     */
    private String filePath;

    public ReadExifDataTask(Context context, String mediaType, String filePath, BaseTaskCallback<List<MediaMetadata>> callback) {
        super(context, callback);
        this.mediaType = mediaType;
        this.filePath = filePath;
    }

    @Override
    protected List<MediaMetadata> exec() throws Exception {
        List<MediaMetadata> data = new ArrayList<>();

        if (mediaType.equals("image")) {
            ExifInterface exif = new ExifInterface(filePath);
            File imageFile = new File(filePath);

            // The first pattern matches the EXIF date-time form, which has colons between the date
            // parts. The same formatter is switched to display patterns further down, so the parse
            // must happen before that. Locale.US makes month and weekday names English.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy:MM:dd kk:mm:ss", Locale.US);
            String dateCreatedStr = exif.getAttribute(ExifInterface.TAG_DATETIME);
            // An empty or absent TAG_DATETIME falls back to the file's last-modified time in
            // milliseconds since the epoch. The tag text is parsed in the formatter's default time
            // zone.
            long dateTaken = !TextUtils.isEmpty(dateCreatedStr) ?
                    simpleDateFormat.parse(dateCreatedStr).getTime() : imageFile.lastModified();

            MediaMetadata dateTakenData = new MediaMetadata();
            dateTakenData.imageRes = R.drawable.ic_today_black_24dp;
            Date dateTakenDate = new Date(dateTaken);
            // The header shows the day number without padding, the full month name and a
            // four-digit year.
            simpleDateFormat.applyLocalizedPattern("d MMMM yyyy");
            dateTakenData.headerText = simpleDateFormat.format(dateTakenDate);

            // Weekday name and 24-hour time; kk counts hours from 1 to 24, so five minutes past
            // midnight prints as 24:05, not 00:05.
            simpleDateFormat.applyLocalizedPattern("EEEE kk:mm");
            dateTakenData.subText = simpleDateFormat.format(dateTakenDate);

            data.add(dateTakenData);

            MediaMetadata filenameData = new MediaMetadata();
            filenameData.imageRes = R.drawable.ic_image_black_24dp;
            // The header is the full path as given, not just the file name.
            filenameData.headerText = filePath;

            // A missing width or length tag reads as 0.
            int imageWidth = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
            int imageHeight = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
            String dimensionStr = imageWidth + " x " + imageHeight;
            // Megapixels use integer division and are truncated. For example, 4000 x 3000 gives
            // 12,000,000 / 1,000,000 = 12, while 1920 x 1080 gives 2 rather than 2.07. With
            // missing tags the text starts "0MP   0 x 0".
            filenameData.subText = (imageWidth * imageHeight) / 1000000 + "MP   " +
                    dimensionStr + "   " + AmazonUtil.getBytesString(imageFile.length());

            data.add(filenameData);

            String manufacturer = exif.getAttribute(ExifInterface.TAG_MAKE);
            String modelNumber = exif.getAttribute(ExifInterface.TAG_MODEL);
            // The camera row is added only when a maker tag is present; each setting that is
            // absent is left out of its sub text.
            if (!TextUtils.isEmpty(manufacturer)) {
                MediaMetadata cameraData = new MediaMetadata();
                cameraData.imageRes = R.drawable.ic_camera_black_24dp;
                cameraData.headerText = manufacturer + " " + modelNumber;

                String iso = exif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS);
                String focalLength = exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH);
                String exposure = exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);
                String fStop = exif.getAttribute(ExifInterface.TAG_F_NUMBER);
                StringBuilder subText = new StringBuilder();
                if (!TextUtils.isEmpty(fStop)) {
                    // Only the first three characters of the stored value are kept, so "1.80"
                    // shows as "f/1.8".
                    subText.append("f/").append(fStop.substring(0, 3)).append("   ");
                }
                if (!TextUtils.isEmpty(exposure)) {
                    // turn the decimal exposure time into a 1/x shutter speed
                    double exponent = Double.parseDouble(exposure);
                    // power counts the digits after the decimal point. For "0.004" it is 5 - 1 - 1
                    // = 3, the loop scales the value to 4 and powerOf to 1000, and 1000 / 4 gives
                    // "1/250".
                    int power = exposure.length() - 1 - exposure.indexOf('.');
                    int powerOf = 1;
                    for (int i = 0; i < power; i++) {
                        exponent *= 10;
                        powerOf *= 10;
                    }
                    int shutterSpeed = powerOf / (int) Math.round(exponent);
                    subText.append("1/").append(shutterSpeed).append("   ");
                }
                if (!TextUtils.isEmpty(focalLength)) {
                    String[] tokens = focalLength.split("/");
                    // The tag holds a rational "numerator/denominator", so "43/10" becomes 4.3 and
                    // shows as "4.3 mm".
                    float realFocalLength = (float) Integer.parseInt(tokens[0]) / Integer.parseInt(tokens[1]);
                    subText.append(realFocalLength).append(" mm").append("   ");
                }
                // Parts are joined with three spaces in the order f-stop, shutter, focal length,
                // ISO, for example "f/1.8   1/250   4.3 mm   ISO100".
                if (!TextUtils.isEmpty(iso)) {
                    subText.append("ISO").append(iso);
                }
                cameraData.subText = subText.toString();

                data.add(cameraData);
            }
        } else if (mediaType.equals("video")) {
            File videoFile = new File(filePath);

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy:MM:dd kk:mm:ss", Locale.US);
            // Videos use only the file's last-modified time, with no capture time read from the
            // file's own metadata.
            long dateTaken = videoFile.lastModified();

            MediaMetadata dateTakenData = new MediaMetadata();
            dateTakenData.imageRes = R.drawable.ic_today_black_24dp;
            Date dateTakenDate = new Date(dateTaken);
            simpleDateFormat.applyLocalizedPattern("d MMMM yyyy");
            dateTakenData.headerText = simpleDateFormat.format(dateTakenDate);

            simpleDateFormat.applyLocalizedPattern("EEEE kk:mm");
            dateTakenData.subText = simpleDateFormat.format(dateTakenDate);

            data.add(dateTakenData);

            MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
            // The retriever returns width and height as decimal strings. They are parsed to
            // compute truncated megapixels in the same way as for images, so 1920 x 1080 gives 2.
            metadataRetriever.setDataSource(filePath);
            String videoSize = AmazonUtil.getBytesString(videoFile.length());
            String imageWidthStr = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String imageHeightStr = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String dimensionStr = imageWidthStr + " x " + imageHeightStr;

            int width = Integer.parseInt(imageWidthStr);
            int height = Integer.parseInt(imageHeightStr);
            int megapixels = (width * height) / 1000000;

            MediaMetadata filenameData = new MediaMetadata();
            filenameData.imageRes = R.drawable.ic_image_black_24dp;
            filenameData.headerText = filePath;
            filenameData.subText = megapixels + "MP   " + dimensionStr + "   " + videoSize;

            data.add(filenameData);
        } else if (mediaType.equals("audio")) {
            File audioFile = new File(filePath);

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy:MM:dd kk:mm:ss", Locale.US);
            // Audio also dates its row from the last-modified time.
            long dateTaken = audioFile.lastModified();

            MediaMetadata dateTakenData = new MediaMetadata();
            dateTakenData.imageRes = R.drawable.ic_today_black_24dp;
            Date dateTakenDate = new Date(dateTaken);
            simpleDateFormat.applyLocalizedPattern("d MMMM yyyy");
            dateTakenData.headerText = simpleDateFormat.format(dateTakenDate);

            simpleDateFormat.applyLocalizedPattern("EEEE kk:mm");
            dateTakenData.subText = simpleDateFormat.format(dateTakenDate);

            data.add(dateTakenData);

            String audioSize = AmazonUtil.getBytesString(audioFile.length());

            MediaMetadata filenameData = new MediaMetadata();
            // The audio path row gets a headset icon and no sub text.
            filenameData.imageRes = R.drawable.ic_headset_black_24dp;
            filenameData.headerText = filePath;

            data.add(filenameData);
        }
        // For a media type that matches no branch, this is the empty list.
        return data;
    }
}
