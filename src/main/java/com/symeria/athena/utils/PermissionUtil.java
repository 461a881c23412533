/*
 * Checks and requests Android runtime permissions for storage, location, camera and audio. An
 * instance holds a Context for the has checks. Each request method takes the Activity or Fragment
 * whose onRequestPermissionsResult will later receive the answer, tagged with one of the REQUEST_
 * codes. isPermissionResultSuccess then reads the grant array handed to that callback. Callers
 * check first, request if needed, and match the callback's request code against these constants to
 * know which group was asked.
 */
package com.symeria.athena.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

/**
 * this is a helper class for requesting permissions that require runtime grants.
 * current used for EXTERNAL STORAGE, CAMERA, LOCATION, AUDIO permissions.
 * Note: when calling request* methods in Fragments use Fragment#requestPermissions() method
 */

public class PermissionUtil {

    /**
     * These codes come back unchanged in onRequestPermissionsResult and must stay distinct so the
     * callback can tell the groups apart.
     */
    public static final int REQUEST_STORAGE_PERMISSION = 1;
    public static final int REQUEST_CAMERA_PERMISSION = 2;
    public static final int REQUEST_LOCATION_PERMISSION = 3;
    public static final int REQUEST_CAMERA_STORAGE_PERMISSION = 4;
    public static final int REQUEST_AUDIO_PERMISSION = 5;
    public static final int REQUEST_CAPTURE_PERMISSION = 6;

    /**
     * Used only by hasPermission. Requests go through the Activity or Fragment passed in instead.
     */
    private Context context;

    /**
     * Shorthand for the constructor that allows chained calls such as
     * with(context).hasCameraPermission().
     */
    public static PermissionUtil with(Context context) {
        return new PermissionUtil(context);
    }

    public PermissionUtil(Context context) {
        this.context = context;
    }

    /**
     * Any answer other than PERMISSION_GRANTED, including denied, counts as false.
     */
    public boolean hasPermission(String permission) {
        return ActivityCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The system dialog is shown asynchronously. The outcome arrives later in the activity's
     * onRequestPermissionsResult with the same requestCode, not as a return value.
     */
    public void requestPermission(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * this checks and return true if the application has read/write external storage permissions
     *
     * @return true if permission is granted, otherwise false
     */
    public boolean hasExternalStoragePermission() {
        // Both grants are required; either one alone gives false.
        return hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                && hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * this requests read/write external storage permission
     * @param activity the activity that requests the permissions
     */
    public void requestExternalStoragePermission(@NonNull Activity activity) {
        requestPermission(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
    }

    /**
     * this requests read/write external storage permission
     * @param fragment is a basic unit of composition that can be used to create flexible UI designs
     */
    public void requestExternalStoragePermission(@NonNull Fragment fragment) {
        // Going through the fragment's own requestPermissions delivers the result to that
        // fragment's onRequestPermissionsResult, so the fragment can handle it itself.
        fragment.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_STORAGE_PERMISSION);
    }

    /**
     * this checks and returns true if the application has location permission
     *
     * @return true if permission is granted, otherwise false
     */
    public boolean hasLocationPermission() {
        // Only the fine location grant is checked, while both request methods ask for fine and
        // coarse together.
        return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * this requests location permissions
     * @param activity the activity that requests the permissions
     */
    public void requestLocationPermission(@NonNull Activity activity) {
        // Two permissions in one request give the callback a two-entry grant array, which
        // isPermissionResultSuccess accepts only if both are granted.
        requestPermission(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_PERMISSION);
    }

    /**
     * this requests location permissions
     * @param fragment is a basic unit of composition that can be used to create flexible UI designs
     */
    public void requestLocationPermission(@NonNull Fragment fragment) {
        fragment.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION},
                REQUEST_LOCATION_PERMISSION);
    }

    /**
     * this checks and returns true if the application has camera permission
     *
     * @return true if permission is granted, false otherwise
     */
    public boolean hasCameraPermission() {
        return hasPermission(Manifest.permission.CAMERA);
    }

    /**
     * this requests camera permission
     * @param activity the activity that requests the permission
     */
    public void requestCameraPermission(@NonNull Activity activity) {
        // A single permission yields a one-entry grant array in the callback.
        requestPermission(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
    }

    /**
     * this requests camera permission
     * @param fragment is a basic unit of composition that can be used to create flexible UI designs
     */
    public void requestCameraPermission(@NonNull Fragment fragment) {
        fragment.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
    }

    /**
     * this checks and returns true if the application has audio permission
     *
     * @return true if permission is granted, false otherwise
     */
    public boolean hasAudioPermission() {
        // Checks only RECORD_AUDIO.
        return hasPermission(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * this requests audio permission
     */
    public void requestAudioPermission(@NonNull Activity activity) {
        requestPermission(activity, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO_PERMISSION);
    }

    /**
     * this requests audio permission
     */
    public void requestAudioPermission(@NonNull Fragment fragment) {
        fragment.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO_PERMISSION);
    }

    /**
     * this checks and returns true if the application has both camera and external storage permission
     *
     * @return true if permissions are granted, otherwise false
     */
    public boolean hasCameraStoragePermission() {
        // Needs the camera grant plus both storage grants checked by hasExternalStoragePermission.
        return hasCameraPermission() && hasExternalStoragePermission();
    }

    /**
     * this requests camera and external storage permissions
     * @param activity the activity that requests the permissions
     */
    public void requestCameraStoragePermission(@NonNull Activity activity) {
        // Camera and write storage go out in one request under REQUEST_CAMERA_STORAGE_PERMISSION,
        // so one callback reports both.
        requestPermission(activity, new String[]{Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CAMERA_STORAGE_PERMISSION);
    }

    /**
     * this requests camera and external storage permissions
     * @param fragment is a basic unit of composition that can be used to create flexible UI designs
     */
    public void requestCameraStoragePermission(@NonNull Fragment fragment) {
        fragment.requestPermissions(new String[]{Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CAMERA_STORAGE_PERMISSION);
    }

    /**
     * this checks and returns true if the application has both camera and audio permission
     *
     * @return true if permissions are granted, otherwise false
     */
    public boolean hasCapturePermissions() {
        // True only when both camera and record-audio are granted.
        return hasCameraPermission() && hasAudioPermission();
    }

    /**
     * this requests camera and audio permissions
     * @param activity the activity that requests the permissions
     */
    public void requestCapturePermissions(@NonNull Activity activity) {
        // Camera and audio go out together under REQUEST_CAPTURE_PERMISSION, so one callback
        // carries both results.
        requestPermission(activity, new String[]{Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO}, REQUEST_CAPTURE_PERMISSION);
    }

    /**
     * this requests camera and audio permissions
     * @param fragment is a basic unit of composition that can be used to create flexible UI designs
     */
    public void requestCapturePermissions(@NonNull Fragment fragment) {
        fragment.requestPermissions(new String[]{Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO}, REQUEST_CAPTURE_PERMISSION);
    }


    /**
     * Checks to see if all permissions in the given grantResults array are successful. Note that
     * it's not enough to check to see if {@code grantResults is not null
     * && grantResults.length > 0} since it's the contents of the array that give the
     * information, not the length (in all cases).
     * Only results of one or two permissions can succeed.
     * @param grantResults the grant results of the requested permissions.
     */
    public boolean isPermissionResultSuccess(int[] grantResults) {
        // Only one- or two-entry arrays can pass, which matches the request helpers, since none
        // asks for more than two permissions. An empty array, which the callback can receive when
        // the request is interrupted, gives false, as does {GRANTED, DENIED}. A null array throws.
        if (grantResults.length == 1) {
            return grantResults[0] == PackageManager.PERMISSION_GRANTED;
        } else if (grantResults.length == 2) {
            return grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED;
        } else {
            return false;
        }
    }
}
