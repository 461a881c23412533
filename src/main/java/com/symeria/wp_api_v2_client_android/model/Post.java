/*
 * Holds a post for the posts routes. Builders set what a create or update sends, and Gson fills
 * the rest from responses. Boxed fields stay null when unset, so they drop out of the JSON, and
 * the getters turn null into 0.
 */
package com.symeria.wp_api_v2_client_android.model;

import java.util.List;

/**
 * A post of /wp/v2/posts. Unset values are left out of the request body, and so is the id (it
 * goes in the path).
 */
public class Post {

    /**
     * Stored as an int: withId narrows its long argument, so only ids within int range keep their
     * value.
     */
    private int id = -1;
    private String date;
    private String dateGmt;
    private String modifiedGmt;
    private String link;
    private String status;
    private WPGeneric title;
    private WPGeneric content;
    /**
     * Only ever set from JSON; getAuthor returns 0 when the response had no author.
     */
    private Integer author;
    private Long featuredMedia;
    private String format;
    private List<Long> categories;

    public Post withId(long id) {
        this.id = (int) id;
        return this;
    }

    public Post withTitle(String title) {
        // Raw and rendered get the same text, so toString returns it whichever variant it reads.
        this.title = new WPGeneric().withRaw(title).withRendered(title);
        return this;
    }

    public Post withContent(String content) {
        this.content = new WPGeneric().withRaw(content).withRendered(content);
        return this;
    }

    public Post withStatus(String status) {
        this.status = status;
        return this;
    }

    public Post withLink(String link) {
        this.link = link;
        return this;
    }

    public Post withCategories(List<Long> categories) {
        this.categories = categories;
        return this;
    }

    public Post withFormat(String format) {
        this.format = format;
        return this;
    }

    /**
     * A value below 1 means none, and is not sent.
     */
    public Post withFeaturedMedia(long featuredMedia) {
        // Example: withFeaturedMedia(0) stores null, which Gson leaves out and getFeaturedMedia
        // reports as 0, while withFeaturedMedia(12) sends 12.
        this.featuredMedia = featuredMedia > 0 ? featuredMedia : null;
        return this;
    }

    public void setCategories(List<Long> categories) {
        this.categories = categories;
    }

    public int getId() {
        return id;
    }

    public int getAuthor() {
        return author != null ? author : 0;
    }

    public String getDate() {
        return date;
    }

    public String getDateGmt() {
        return dateGmt;
    }

    public String getModifiedGmt() {
        return modifiedGmt;
    }

    public String getLink() {
        return link;
    }

    public String getStatus() {
        return status;
    }

    public WPGeneric getTitle() {
        return title;
    }

    public WPGeneric getContent() {
        return content;
    }

    public long getFeaturedMedia() {
        return featuredMedia != null ? featuredMedia : 0;
    }

    public List<Long> getCategories() {
        return categories;
    }
}
