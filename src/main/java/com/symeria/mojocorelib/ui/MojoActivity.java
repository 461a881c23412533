/*
 * Contract for a fragment's host screen: it gives access to the upload service and can show and
 * hide toolbar progress.
 */
package com.symeria.mojocorelib.ui;

import com.symeria.mojocorelib.wordpress.UploadService;

/**
 * A host screen whose fragments start uploads and show progress in its toolbar.
 */
public interface MojoActivity {
    UploadService getUploadService();

    void showToolbarProgress();

    void hideToolbarProgress();
}
