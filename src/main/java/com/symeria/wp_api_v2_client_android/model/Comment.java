/*
 * Holds one comment as Gson reads it from, or writes it to, the comments routes. Builder methods
 * set up a new comment. Date and status have no setters and are only ever filled from JSON.
 */
package com.symeria.wp_api_v2_client_android.model;

/**
 * A comment of /wp/v2/comments. Two comments are equal when their ids are.
 */
public class Comment {

    private long id;
    private long post;
    /**
     * Boxed so that an unset author stays null and out of the request body; getAuthor maps null to
     * 0.
     */
    private Integer author;
    private String authorName;
    private WPGeneric content;
    private String date;
    private String status;

    public Comment withAuthor(int author) {
        this.author = author;
        return this;
    }

    public Comment withAuthorName(String authorName) {
        this.authorName = authorName;
        return this;
    }

    public Comment withPost(long post) {
        this.post = post;
        return this;
    }

    public Comment withContent(WPGeneric content) {
        this.content = content;
        return this;
    }

    public void setPost(long post) {
        this.post = post;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public long getPost() {
        return post;
    }

    public long getAuthor() {
        return author != null ? author : 0;
    }

    public String getAuthorName() {
        return authorName;
    }

    public WPGeneric getContent() {
        return content;
    }

    public String getDate() {
        return date;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public boolean equals(Object o) {
        // Only ids are compared, so all comments not yet saved (id 0) count as equal, and a
        // HashSet keeps just one of them.
        return o instanceof Comment && ((Comment) o).id == id;
    }

    @Override
    public int hashCode() {
        // Hashes the id alone, which keeps it consistent with equals.
        return Long.hashCode(id);
    }
}
