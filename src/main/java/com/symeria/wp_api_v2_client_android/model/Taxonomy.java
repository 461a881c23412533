/*
 * Holds a category term read from the categories routes, plus its local row id; it has no
 * builders, so only Gson and the setters fill it.
 */
package com.symeria.wp_api_v2_client_android.model;

/**
 * A term of /wp/v2/categories. rowId is the local taxonomies._id.
 */
public class Taxonomy {

    public static final String TYPE_CATEGORY = "category";

    public transient long rowId;

    private long id;
    /**
     * Stays -1 when the JSON has no parent field, because Gson builds the object through its
     * no-arg constructor and so keeps field initializers.
     */
    private long parent = -1;
    private String name;
    private String slug;
    private String taxonomy;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getParent() {
        return parent;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSlug() {
        return slug;
    }

    public String getTaxonomy() {
        return taxonomy;
    }
}
