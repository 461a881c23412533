/*
 * Holds a user for the users routes. Builders set the fields to send on create or update, and Gson
 * fills the rest from responses. JSON keys such as first_name and avatar_urls map onto the
 * camelCase fields.
 */
package com.symeria.wp_api_v2_client_android.model;

import java.util.List;
import java.util.Map;

/**
 * A user of /wp/v2/users. Roles and email come only with context=edit; the password is only sent.
 */
public class User {

    /**
     * Never sent in a body; updateUser puts it in the path, and a new user keeps 0 until a
     * response sets it.
     */
    private long id;
    private String username;
    private String name;
    private String firstName;
    private String lastName;
    private String email;
    private String password;
    private List<String> roles;
    /**
     * Keyed by avatar size as text; UserRepository restores only the "96" entry.
     */
    private Map<String, Object> avatarUrls;

    public User withId(long id) {
        this.id = id;
        return this;
    }

    public User withUsername(String username) {
        this.username = username;
        return this;
    }

    public User withName(String name) {
        this.name = name;
        return this;
    }

    public User withFirstName(String firstName) {
        this.firstName = firstName;
        return this;
    }

    public User withLastName(String lastName) {
        this.lastName = lastName;
        return this;
    }

    public User withEmail(String email) {
        this.email = email;
        return this;
    }

    public User withPassword(String password) {
        this.password = password;
        return this;
    }

    public User withRoles(List<String> roles) {
        this.roles = roles;
        return this;
    }

    public User withAvatarUrls(Map<String, Object> avatarUrls) {
        this.avatarUrls = avatarUrls;
        return this;
    }

    public long getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getName() {
        return name;
    }

    /**
     * The first role, or null when the user has none.
     */
    public String getRole() {
        // Example: roles ["author", "editor"] gives "author", while null or an empty list gives
        // null.
        return roles != null && !roles.isEmpty() ? roles.get(0) : null;
    }

    public Map<String, Object> getAvatarUrls() {
        return avatarUrls;
    }
}
