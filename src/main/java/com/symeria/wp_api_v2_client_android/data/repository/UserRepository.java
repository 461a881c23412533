/*
 * Rebuilds a User from a users row; only the id, username, full name and one avatar URL are kept
 * in the table.
 */
package com.symeria.wp_api_v2_client_android.data.repository;

import android.database.Cursor;

import com.symeria.wp_api_v2_client_android.model.User;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps a whole users row back to a user; the stored avatar_url is its "96" avatar.
 */
public class UserRepository extends BaseRepository {

    public static User mapFromCursor(Cursor c) {
        // The map is never null; it is simply empty when avatar_url is NULL, so readers of
        // getAvatarUrls need only look up the key.
        Map<String, Object> avatarUrls = new HashMap<>();
        String avatarUrl = c.getString(c.getColumnIndexOrThrow("avatar_url"));
        if (avatarUrl != null) {
            avatarUrls.put("96", avatarUrl);
        }
        return new User()
                .withId(c.getLong(c.getColumnIndexOrThrow("wp_author_id")))
                .withUsername(c.getString(c.getColumnIndexOrThrow("username")))
                .withName(c.getString(c.getColumnIndexOrThrow("full_name")))
                .withAvatarUrls(avatarUrls);
    }
}
