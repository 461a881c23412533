/*
 * Loads images into views through Picasso and decodes local bitmaps at a reduced size. The load
 * methods build a resize or cropping service URL and make the ImageView visible. When NetUtils
 * reports no connection, they read only from Picasso's cache, and an optional second view is
 * hidden once the image arrives. The bitmap methods read the image bounds first and pick a sample
 * size with calculateInSampleSize, using the screen's half-diagonal from getMaxImageDimension or
 * the requested size. They then decode, and the rotate variants apply the EXIF orientation through
 * rotateBitmap.
 */
package com.symeria.athena.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.symeria.athena.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.FileNotFoundException;
import java.io.IOException;

public class ImageUtil {

    /**
     * Loads the URL exactly as given, with no resize service, and makes the view visible first so
     * that a hidden slot shows the result.
     */
    public static void loadThumbnail(Context context, ImageView imageView, String url) {
        imageView.setVisibility(View.VISIBLE);

        if (NetUtils.isConnected(context)) {
            Picasso.with(context).load(url).into(imageView);
        } else {
            // NetworkPolicy.OFFLINE makes Picasso serve the image only from its cache, so offline
            // the image appears only if it was loaded before.
            Picasso.with(context).load(url).networkPolicy(NetworkPolicy.OFFLINE).into(imageView);
        }
    }

    public static void loadImage(Context context, ImageView imageView, String baseUrl, String path) {
        loadImage(context, imageView, baseUrl, path, null);
    }

    public static void loadImage(Context context, ImageView imageView, String baseUrl, String path, final View view) {

        // An empty path or a null ImageView makes this call do nothing, and the view's visibility
        // is left unchanged.
        if (!TextUtils.isEmpty(path) && imageView != null) {
            if (TextUtils.isEmpty(baseUrl)) {
                baseUrl = context.getString(R.string.image_base_url);
            }

            // The base URL is followed by the resize-service string, with path and a size filled
            // into it; the resize string is shared with BaseMediaAdapter's thumbnails.
            int size = getMaxImageDimension(context);
            String url = baseUrl + context.getString(R.string.image_resize_service_url, path, size, size);
            imageView.setVisibility(View.VISIBLE);

            Callback loadCallback = null;

            // The optional view is hidden only on a successful load; on error it stays as it was.
            if (view != null) {
                loadCallback = new Callback() {
                    @Override
                    public void onSuccess() {
                        view.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {

                    }
                };
            }

            if (NetUtils.isConnected(context)) {
                Picasso.with(context).load(url).into(imageView, loadCallback);
            } else {
                Picasso.with(context).load(url).networkPolicy(NetworkPolicy.OFFLINE).into(imageView, loadCallback);
            }
        }
    }

    public static void loadCroppedImage(Context context, ImageView imageView, String baseUrl, String path, final View view,
                                        int x, int y, int width, int height) {

        if (!TextUtils.isEmpty(path) && imageView != null) {

            // Unlike loadImage, there is no fallback base URL, so baseUrl must be supplied; the
            // format arguments go in the order path, width, height, x, y.
            String url = baseUrl + context.getString(R.string.image_cropping_service_url, path, width, height, x, y);

            imageView.setVisibility(View.VISIBLE);

            Callback loadCallback = null;

            if (view != null) {
                loadCallback = new Callback() {
                    @Override
                    public void onSuccess() {
                        view.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {

                    }
                };
            }

            if (NetUtils.isConnected(context)) {
                Picasso.with(context).load(url).into(imageView, loadCallback);
            } else {
                Picasso.with(context).load(url).networkPolicy(NetworkPolicy.OFFLINE).into(imageView, loadCallback);
            }
        }
    }

    public static Bitmap loadBitmap(Context context, String uriString) {
        Bitmap bitmap = null;

        // The same string is parsed as a URI for the content resolver and passed unchanged to
        // decodeFile as a file path.
        Uri uri = Uri.parse(uriString);
        AssetFileDescriptor descriptor = null;

        try {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass reads only the dimensions; outWidth and outHeight stay -1 if the
                // source can't be decoded, which leads to a null result below.
                options.inJustDecodeBounds = true;

                // A null or non-image MIME type, as for a plain path, sends decoding to
                // decodeFile; an image type opens the URI through the content resolver.
                String type = context.getContentResolver().getType(uri);
                boolean isImage = type != null && MimeUtil.isImageMedia(type);

                if (!isImage) {
                    BitmapFactory.decodeFile(uri.toString(), options);
                } else {
                    descriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r");
                    BitmapFactory.decodeFileDescriptor(descriptor.getFileDescriptor(), null, options);
                }

                if (options.outWidth != -1 && options.outHeight != -1) {
                    int maxImageDimension = getMaxImageDimension(context);
                    // Both sides are targeted at the half-diagonal. For a 4000 x 3000 photo with a
                    // target of 1101, the halves 2000 and 1500 both exceed 1101 at sample size 1,
                    // giving 2; at 2 they become 1000 and 750, which do not, so the sample size
                    // stays 2.
                    options.inSampleSize = calculateInSampleSize(options, maxImageDimension, maxImageDimension);
                    options.inJustDecodeBounds = false;

                    boolean decoded = false;

                    while (!decoded) {
                        try {
                            if (!isImage) {
                                bitmap = BitmapFactory.decodeFile(uri.toString(), options);
                            } else {
                                bitmap = BitmapFactory.decodeFileDescriptor(descriptor.getFileDescriptor(), null, options);
                            }

                            decoded = true;
                        } catch (OutOfMemoryError ex) {
                            LogUtils.e("Out of memory while loading bitmap");
                            // Each OutOfMemoryError raises the sample size by one and retries the
                            // decode; this repeats until a decode succeeds.
                            options.inSampleSize++;
                        }
                    }
                } else {
                    LogUtils.e("Unable to read image bounds");
                }
            } catch (FileNotFoundException e) {
                // A missing file, or a NullPointerException while opening or decoding, gives a
                // null result; the finally block still closes any descriptor that was opened.
                e.printStackTrace();
                return null;
            } catch (NullPointerException e) {
                e.printStackTrace();
                return null;
            }
        } finally {
            // Closing in the finally block also covers the early returns in the catch blocks.
            if (descriptor != null) {
                try {
                    descriptor.close();
                } catch (IOException ignored) {
                }
            }
        }

        return bitmap;
    }

    public static Bitmap loadBitmapAndRotate(Context context, String uri) {
        Bitmap bitmap = loadBitmap(context, uri);

        try {
            // The raw string is read as a file path for EXIF. If it can't be read (a content URI),
            // the decoded bitmap is returned unrotated. Only 90, 180 and 270 degree orientations
            // are applied; any other value leaves the bitmap unrotated.
            ExifInterface exif = new ExifInterface(uri);
            int orientationResult = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

            switch (orientationResult) {

                case ExifInterface.ORIENTATION_ROTATE_90:
                    bitmap = rotateBitmap(bitmap, 90);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    bitmap = rotateBitmap(bitmap, 180);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    bitmap = rotateBitmap(bitmap, 270);
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Returns half the screen diagonal in pixels. The int cast applies before the division, so
     * 1080 x 1920 gives a square root of 2202.9, cast to 2202 and halved to 1101. Platforms before
     * HONEYCOMB_MR2 use the older Display getters instead of getSize.
     */
    private static int getMaxImageDimension(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point point = new Point();
        int width, height;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(point);
            width = point.x;
            height = point.y;
        } else {
            width = display.getWidth();
            height = display.getHeight();
        }

        double widthSquared = Math.pow(width, 2);
        double heightSquared = Math.pow(height, 2);

        return (int) Math.sqrt(widthSquared + heightSquared) / 2;
    }

    public static Bitmap loadScaledBitmap(Context context, String uriString, int reqWidth, int reqHeight, boolean loadThroughContentProvider) {
        Bitmap bitmap = null;
        AssetFileDescriptor descriptor = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            Uri uri = Uri.parse("file://" + uriString);

            try {
                if (loadThroughContentProvider) {
                    descriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r");
                    BitmapFactory.decodeFileDescriptor(descriptor.getFileDescriptor(), null, options);
                } else {
                    BitmapFactory.decodeFile(uriString, options);
                }

                options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
                options.inJustDecodeBounds = false;

                if (loadThroughContentProvider) {
                    bitmap = BitmapFactory.decodeFileDescriptor(descriptor.getFileDescriptor(), null, options);
                } else {
                    bitmap = BitmapFactory.decodeFile(uriString, options);
                }
            } catch (FileNotFoundException e) {
                // On a missing file or a NullPointerException the error is printed and null is
                // returned, because bitmap is assigned only by the final decode.
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } finally {
            if (descriptor != null) {
                try {
                    descriptor.close();
                } catch (IOException ignored) {
                }
            }
        }

        return bitmap;
    }

    public static Bitmap loadScaledBitmapAndRotate(Context context, String uri, int reqWidth, int reqHeight, boolean throughContentProvider) {
        Bitmap bitmap = loadScaledBitmap(context, uri, reqWidth, reqHeight, throughContentProvider);

        // Unlike loadBitmapAndRotate, failing to read EXIF data from the string as a file path
        // returns null rather than the unrotated bitmap.
        try {
            ExifInterface exif = new ExifInterface(uri);
            int orientationResult = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

            switch (orientationResult) {

                case ExifInterface.ORIENTATION_ROTATE_90:
                    bitmap = rotateBitmap(bitmap, 90);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    bitmap = rotateBitmap(bitmap, 180);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    bitmap = rotateBitmap(bitmap, 270);
                    break;
            }
        } catch (IOException e) {
            LogUtils.w("Unable to read EXIF data for : " + uri);
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * On OutOfMemoryError the width and height are halved, and createBitmap retries with a region
     * of that size taken from the source's top-left corner. This repeats until a bitmap is
     * created.
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, float rotation) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        boolean created = false;
        Bitmap output = null;

        while (!created) {
            try {
                output = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                created = true;
            } catch (OutOfMemoryError ex) {
                LogUtils.e("Out of memory while loading bitmap");
                width /= 2;
                height /= 2;
            }
        }

        return output;
    }

    /**
     * Doubles the sample size while both halved dimensions, divided by it, still exceed the
     * request. For 2048 x 1536 against 500 x 500, the halves 1024 and 768 pass at 1, giving 2; at
     * 2 they become 512 and 384, and 384 fails, so the result is 2. If neither dimension exceeds
     * the request, the result is 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;

            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
}
