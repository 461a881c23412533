/*
 * Callback from UploadService when an item's post is published, whether fully or with upload
 * errors.
 */
package com.symeria.mojocorelib.wordpress;

public interface UploadServiceListener {
    void onPostPublished(long itemId);
}
