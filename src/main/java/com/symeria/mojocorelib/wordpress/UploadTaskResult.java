/*
 * Describes how the upload of one item ended, as a status code plus any UploadExceptions
 * collected; instances come only from the static factories.
 */
package com.symeria.mojocorelib.wordpress;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains result and details of an upload task
 */
public class UploadTaskResult {

    /**
     * Codes: 0 success, 1 cancelled, 2 failure, 3 uploaded with errors; -1 is the initial value,
     * which every constructor overwrites.
     */
    private int status = -1;
    private List<UploadException> uploadExceptions = null;
    private long itemId;

    /**
     * A success carries no exception list, so getUploadExceptions returns null for it.
     */
    public static UploadTaskResult onSuccess(long itemId) {
        return new UploadTaskResult(itemId, 0);
    }

    public static UploadTaskResult onError(long itemId, @Nullable UploadException ex) {
        // A failure always carries a one-element list, whose only element is null when ex is null.
        return new UploadTaskResult(itemId, 2, ex);
    }

    public static UploadTaskResult onError(long itemId, String component, String message, Exception ex) {
        return onError(itemId, new UploadException(component, message, ex));
    }

    /**
     * The list is stored as passed in, without a copy, and may be null.
     */
    public static UploadTaskResult onUploadedWithErrors(long itemId, List<UploadException> exceptions) {
        return new UploadTaskResult(itemId, 3, exceptions);
    }

    private UploadTaskResult(long itemId, int status) {
        this.itemId = itemId;
        this.status = status;
    }

    private UploadTaskResult(long itemId, int status, @Nullable UploadException ex) {
        this.itemId = itemId;
        this.status = status;
        this.uploadExceptions = new ArrayList<>();
        uploadExceptions.add(ex);
    }

    private UploadTaskResult(long itemId, int status, @Nullable List<UploadException> exceptions) {
        this.itemId = itemId;
        this.status = status;
        this.uploadExceptions = exceptions;
    }

    public long getItemId() {
        return itemId;
    }

    public boolean isSuccess() {
        return status == 0;
    }

    public boolean isCancelled() {
        return status == 1;
    }

    public boolean isFailure() {
        return status == 2;
    }

    public boolean isUploadedWithErrors() {
        return status == 3;
    }

    public List<UploadException> getUploadExceptions() {
        return uploadExceptions;
    }
}
