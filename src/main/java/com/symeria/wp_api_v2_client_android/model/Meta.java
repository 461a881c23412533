/*
 * Holds one post meta entry for the meta routes, built with chained with-methods.
 */
package com.symeria.wp_api_v2_client_android.model;

/**
 * A post meta: {"id": ..., "key": ..., "value": ...}. An id of -1 means not on the server.
 */
public class Meta {

    /**
     * The id never goes into a body; updatePostMeta puts it in the path instead.
     */
    private long id = -1;
    private String key;
    private String value;

    public Meta withId(long id) {
        this.id = id;
        return this;
    }

    public Meta withKey(String key) {
        this.key = key;
        return this;
    }

    public Meta withValue(String value) {
        this.value = value;
        return this;
    }

    public long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
