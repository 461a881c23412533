package com.symeria.mojocorelib.wordpress;

/**
 * Hook to receive data about upload task notifications
 */
public interface UploadTaskListener {
    /**
     * Call this first for an itemId. The other two methods update the builder it creates.
     */
    void onCreateTaskNotif(long itemId, String title);
    void onTaskNotif(long itemId, String message);
    void onTaskNotifProgress(long itemId, String message, int progress);
}
