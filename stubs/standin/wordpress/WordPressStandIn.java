/*
 * The site lives in memory and is lost with the process. WordPress numbers users, posts, comments
 * and terms each in their own rows, but here every id except a category's comes from the one
 * counter nextId.
 */
package standin.wordpress;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.symeria.mojodroid.aws.dynamodb.model.MojoMapPost;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the WordPress site that the app publishes to (http://127.0.0.1:18080/): the REST
 * API under /wp-json/ (users, posts, post metas, media, comments, categories), the site plugin's
 * routes mojo/v1/feed and mojo/v1/users/lookup, the uploaded files under /wp-content/uploads/ and
 * the image resize service /resize and the video transcode service /transcode, and the posts
 * map's rows that the site writes to DynamoDB. Everything is kept in memory; it starts with the
 * administrator "mojoadmin" and the categories of categories.json beside this file.
 * A request is authorised by the user name of its Basic credentials and that user's role; the
 * password is not checked.
 */
public class WordPressStandIn {

    public static final int PORT = 18080;
    private static final String MAP_SITE = "mojo-site";
    private static final String CATEGORIES_FILE = "stubs/standin/wordpress/categories.json";
    private static final int FEED_PAGE_SIZE = 10;

    private static final Map<String, Set<String>> ROLE_CAPS = new HashMap<>();

    static {
        Set<String> admin = Set.of("list_users", "create_users", "edit_users", "promote_users", "edit_others_posts",
                "publish_posts", "edit_posts", "upload_files", "moderate_comments");
        ROLE_CAPS.put("administrator", admin);
        ROLE_CAPS.put("useradmin", admin);
        ROLE_CAPS.put("editor", Set.of("edit_others_posts", "publish_posts", "edit_posts", "upload_files", "moderate_comments"));
        ROLE_CAPS.put("author", Set.of("publish_posts", "edit_posts", "upload_files"));
        ROLE_CAPS.put("contributor", Set.of("edit_posts"));
    }

    private static HttpServer server;

    private final Map<Long, JsonObject> users = new LinkedHashMap<>();
    private final Map<Long, JsonObject> posts = new LinkedHashMap<>();
    private final Map<Long, JsonObject> media = new LinkedHashMap<>();
    private final Map<Long, JsonObject> comments = new LinkedHashMap<>();
    private final Map<Long, JsonObject> categories = new LinkedHashMap<>();
    private final Map<Long, Map<Long, JsonObject>> metas = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private long nextId = 1;

    /**
     * Starts the server once; later calls, also from another class loader of the same machine
     * (the port is then taken), do nothing.
     */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        WordPressStandIn site = new WordPressStandIn();
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (BindException alreadyServing) {
            return;
        }
        server.createContext("/", site::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        start();
    }

    private WordPressStandIn() throws IOException {
        JsonObject admin = new JsonObject();
        admin.addProperty("username", "mojoadmin");
        admin.addProperty("name", "mojoadmin");
        admin.addProperty("email", "mojoadmin@localhost");
        admin.add("roles", roles("administrator"));
        addUser(admin);
        for (JsonElement e : new JsonParser().parse(new String(Files.readAllBytes(Paths.get(CATEGORIES_FILE)), StandardCharsets.UTF_8)).getAsJsonArray()) {
            JsonObject category = e.getAsJsonObject();
            category.addProperty("taxonomy", "category");
            categories.put(category.get("id").getAsLong(), category);
            nextId = Math.max(nextId, category.get("id").getAsLong() + 1);
        }
    }

    /** An answer with a status and a JSON body. */
    private static class Reply extends Exception {
        final int status;
        final JsonElement body;
        final Map<String, String> headers = new HashMap<>();

        Reply(int status, JsonElement body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    private static Reply error(int status, String code, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("message", message);
        JsonObject data = new JsonObject();
        data.addProperty("status", status);
        body.add("data", data);
        return new Reply(status, body);
    }

    /** One request: its caller, route, query and body. */
    private class Request {
        final HttpExchange exchange;
        final String method;
        final String path;
        final String rawQuery;
        final JsonObject user;
        final byte[] body;
        String[] match;

        Request(HttpExchange exchange) throws IOException, Reply {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getRawPath();
            rawQuery = exchange.getRequestURI().getRawQuery();
            body = exchange.getRequestBody().readAllBytes();
            user = caller(exchange.getRequestHeaders().getFirst("Authorization"));
        }

        boolean is(String method, String pattern) {
            Matcher m = Pattern.compile(pattern).matcher(path);
            if (!this.method.equals(method) || !m.matches()) {
                return false;
            }
            match = new String[m.groupCount() + 1];
            for (int i = 0; i <= m.groupCount(); i++) {
                match[i] = m.group(i);
            }
            return true;
        }

        long id(int group) {
            return Long.parseLong(match[group]);
        }

        String param(String name) {
            return queryParam(rawQuery, name);
        }

        /** Raw texts and private user fields: asked with context=edit, and in every write's answer. */
        boolean edit() {
            return !method.equals("GET") || "edit".equals(param("context"));
        }

        String site() {
            return "http://" + exchange.getRequestHeaders().getFirst("Host");
        }

        /**
         * Only a JSON object body is read. Gson parses an empty text to JSON null, so an empty
         * body ends in 400 rest_invalid_json, as does a form-encoded one, though WordPress accepts
         * both for writes.
         */
        JsonObject json() throws Reply {
            try {
                return new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                throw error(400, "rest_invalid_json", "Invalid JSON body passed.");
            }
        }

        boolean can(String cap) {
            return user != null && ROLE_CAPS.getOrDefault(role(user), Set.of()).contains(cap);
        }

        long userId() {
            return user != null ? user.get("id").getAsLong() : 0;
        }

        /** A refusal: 401 without a signed-in user, 403 with one. */
        Reply forbidden(String code, String message) {
            return error(user == null ? 401 : 403, code, message);
        }
    }

    private JsonObject caller(String authorization) throws Reply {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = credentials.indexOf(':');
        JsonObject user = userBy("username", colon >= 0 ? credentials.substring(0, colon) : credentials);
        if (user == null) {
            throw error(401, "invalid_username", "Unknown username. Check again or try your email address.");
        }
        return user;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            try {
                Request request = new Request(exchange);
                if (request.path.startsWith("/wp-content/uploads/") && request.method.equals("GET")) {
                    sendFile(exchange, files.get(request.path.substring("/wp-content/uploads/".length())), request.path);
                } else if (request.path.equals("/resize") && request.method.equals("GET")) {
                    resize(request);
                } else if (request.path.equals("/transcode") && request.method.equals("GET")) {
                    transcode(request);
                } else if (request.path.startsWith("/wp-json/")) {
                    route(request);
                } else {
                    throw error(404, "rest_no_route", "No route was found matching the URL and request method.");
                }
            } catch (RuntimeException e) {
                throw error(500, "internal_error", String.valueOf(e));
            }
        } catch (Reply reply) {
            byte[] bytes = new GsonBuilder().disableHtmlEscaping().create().toJson(reply.body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            reply.headers.forEach(exchange.getResponseHeaders()::set);
            exchange.sendResponseHeaders(reply.status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            exchange.close();
        }
    }

    private void route(Request r) throws Reply {
        String p = "/wp-json/";
        if (r.is("GET", p + "wp/v2/users/(\\d+)")) {
            // Any user is shown here. WordPress answers rest_user_cannot_view when a caller who
            // cannot list users asks for another user with no published posts.
            throw new Reply(200, userView(r, existingUser(r.id(1))));
        } else if (r.is("GET", p + "mojo/v1/users/lookup")) {
            lookupUser(r);
        } else if (r.is("POST", p + "wp/v2/users")) {
            createUser(r);
        } else if (r.is("POST", p + "wp/v2/users/(\\d+)")) {
            updateUser(r, existingUser(r.id(1)));
        } else if (r.is("GET", p + "wp/v2/categories")) {
            throw new Reply(200, list(r, categories.values(), c -> r.param("slug") == null || c.get("slug").getAsString().equals(r.param("slug"))));
        } else if (r.is("GET", p + "wp/v2/posts/(\\d+)")) {
            getPost(r, existingPost(r.id(1)));
        } else if (r.is("POST", p + "wp/v2/posts")) {
            createPost(r);
        } else if (r.is("POST", p + "wp/v2/posts/(\\d+)")) {
            updatePost(r, existingPost(r.id(1)));
        } else if (r.is("DELETE", p + "wp/v2/posts/(\\d+)")) {
            deletePost(r, existingPost(r.id(1)));
        } else if (r.is("GET", p + "wp/v2/posts/(\\d+)/meta")) {
            JsonObject post = editablePost(r, r.id(1));
            throw new Reply(200, array(metas.get(post.get("id").getAsLong()).values()));
        } else if (r.is("POST", p + "wp/v2/posts/(\\d+)/meta")) {
            saveMeta(r, editablePost(r, r.id(1)), new JsonObject(), 201);
        } else if (r.is("POST", p + "wp/v2/posts/(\\d+)/meta/(\\d+)")) {
            saveMeta(r, editablePost(r, r.id(1)), existingMeta(r), 200);
        } else if (r.is("DELETE", p + "wp/v2/posts/(\\d+)/meta/(\\d+)")) {
            editablePost(r, r.id(1));
            JsonObject meta = existingMeta(r);
            metas.get(r.id(1)).remove(r.id(2));
            throw new Reply(200, deleted(meta));
        } else if (r.is("GET", p + "mojo/v1/feed")) {
            feed(r);
        } else if (r.is("GET", p + "wp/v2/media")) {
            throw new Reply(200, list(r, media.values(), m -> matches(m, "post", r.param("parent"))
                    && matches(m, "media_type", r.param("media_type")) && matches(m, "slug", r.param("slug"))));
        } else if (r.is("POST", p + "wp/v2/media")) {
            createMedia(r);
        } else if (r.is("POST", p + "wp/v2/media/(\\d+)")) {
            updateMedia(r, editableMedia(r));
        } else if (r.is("DELETE", p + "wp/v2/media/(\\d+)")) {
            deleteMedia(r, editableMedia(r));
        } else if (r.is("GET", p + "wp/v2/comments")) {
            // Only approved comments are listed, and the post and status parameters are ignored.
            // WordPress filters by post and lets a moderator ask for other statuses.
            throw new Reply(200, list(r, comments.values(), c -> c.get("status").getAsString().equals("approved")));
        } else if (r.is("POST", p + "wp/v2/comments")) {
            createComment(r);
        } else if (r.is("DELETE", p + "wp/v2/comments/(\\d+)")) {
            deleteComment(r);
        }
        // Routes not listed above fall through to 404 here, such as GET wp/v2/posts, GET
        // wp/v2/users, or PUT and PATCH on an item, though WordPress also takes those for edits.
        throw error(404, "rest_no_route", "No route was found matching the URL and request method.");
    }

    // ---- users

    private JsonObject addUser(JsonObject user) {
        long id = nextId++;
        user.addProperty("id", id);
        user.addProperty("slug", user.get("username").getAsString().toLowerCase(Locale.ROOT));
        users.put(id, user);
        return user;
    }

    private JsonObject userBy(String field, String value) {
        for (JsonObject user : users.values()) {
            if (user.has(field) && user.get(field).getAsString().equalsIgnoreCase(value)) {
                return user;
            }
        }
        return null;
    }

    private static String role(JsonObject user) {
        // Only the first role counts, whereas WordPress gives a user the capabilities of all its
        // roles together.
        JsonArray roles = user.getAsJsonArray("roles");
        return roles.size() > 0 ? roles.get(0).getAsString() : null;
    }

    private static JsonArray roles(String role) {
        JsonArray roles = new JsonArray();
        roles.add(role);
        return roles;
    }

    private JsonObject existingUser(long id) throws Reply {
        JsonObject user = users.get(id);
        if (user == null) {
            throw error(404, "rest_user_invalid_id", "Invalid user ID.");
        }
        return user;
    }

    /** The user as the caller may see it: login, email and roles only for itself or a user manager. */
    private JsonObject userView(Request r, JsonObject user) throws Reply {
        boolean self = user.get("id").getAsLong() == r.userId();
        if (r.edit() && !self && !r.can("list_users")) {
            throw r.forbidden("rest_forbidden_context", "Sorry, you are not allowed to edit this user.");
        }
        JsonObject view = user.deepCopy();
        if (!r.edit()) {
            for (String field : new String[]{"username", "email", "roles", "first_name", "last_name"}) {
                view.remove(field);
            }
        }
        return view;
    }

    private void lookupUser(Request r) throws Reply {
        JsonObject user = r.param("login") != null ? userBy("username", r.param("login")) : userBy("email", String.valueOf(r.param("email")));
        if (user == null) {
            throw error(404, "rest_user_invalid", "No user matches.");
        }
        throw new Reply(200, userView(r, user));
    }

    private void createUser(Request r) throws Reply {
        if (!r.can("create_users")) {
            throw r.forbidden("rest_cannot_create_user", "Sorry, you are not allowed to create new users.");
        }
        JsonObject body = r.json();
        for (String field : new String[]{"username", "email", "password"}) {
            if (!body.has(field)) {
                throw error(400, "rest_missing_callback_param", "Missing parameter(s): " + field);
            }
        }
        if (userBy("username", body.get("username").getAsString()) != null) {
            throw error(500, "existing_user_login", "Sorry, that username already exists!");
        }
        if (userBy("email", body.get("email").getAsString()) != null) {
            throw error(500, "existing_user_email", "Sorry, that email address is already used!");
        }
        JsonObject user = new JsonObject();
        user.add("username", body.get("username"));
        // Subscriber is not in ROLE_CAPS, so a user left with this role passes no can check, where
        // a WordPress subscriber still holds read.
        user.add("roles", roles("subscriber"));
        applyUser(r, user, body);
        addUser(user);
        throw new Reply(201, userView(r, user));
    }

    private void updateUser(Request r, JsonObject user) throws Reply {
        if (user.get("id").getAsLong() != r.userId() && !r.can("edit_users")) {
            throw r.forbidden("rest_cannot_edit", "Sorry, you are not allowed to edit this user.");
        }
        JsonObject body = r.json();
        if (body.has("username") && !body.get("username").getAsString().equals(user.get("username").getAsString())) {
            throw error(400, "rest_user_invalid_argument", "Username isn't editable.");
        }
        if (body.has("email")) {
            JsonObject owner = userBy("email", body.get("email").getAsString());
            if (owner != null && owner != user) {
                throw error(400, "rest_user_invalid_email", "Invalid email address.");
            }
        }
        applyUser(r, user, body);
        throw new Reply(200, userView(r, user));
    }

    private void applyUser(Request r, JsonObject user, JsonObject body) throws Reply {
        for (String field : new String[]{"name", "first_name", "last_name", "email"}) {
            if (body.has(field)) {
                user.add(field, body.get(field));
            }
        }
        if (!user.has("name")) {
            user.add("name", user.get("username"));
        }
        if (body.has("roles")) {
            if (!r.can("promote_users")) {
                throw r.forbidden("rest_cannot_edit_roles", "Sorry, you are not allowed to edit roles of this user.");
            }
            user.add("roles", body.getAsJsonArray("roles"));
        }
    }

    // ---- posts and metas

    private JsonObject existingPost(long id) throws Reply {
        JsonObject post = posts.get(id);
        if (post == null) {
            throw error(404, "rest_post_invalid_id", "Invalid post ID.");
        }
        return post;
    }

    private boolean canEdit(Request r, JsonObject item) {
        return r.can("edit_others_posts") || (r.can("edit_posts") && item.get("author").getAsLong() == r.userId());
    }

    private JsonObject editablePost(Request r, long id) throws Reply {
        JsonObject post = existingPost(id);
        if (!canEdit(r, post)) {
            throw r.forbidden("rest_cannot_edit", "Sorry, you are not allowed to edit this post.");
        }
        return post;
    }

    private void getPost(Request r, JsonObject post) throws Reply {
        // A refusal for context=edit uses the code rest_forbidden, whereas WordPress answers
        // rest_forbidden_context.
        if (r.edit() ? !canEdit(r, post) : !post.get("status").getAsString().equals("publish") && !canEdit(r, post)) {
            throw r.forbidden("rest_forbidden", "Sorry, you are not allowed to do that.");
        }
        throw new Reply(200, textView(r, post));
    }

    /** A copy without the raw texts unless the context is edit. */
    private static JsonObject textView(Request r, JsonObject item) {
        JsonObject view = item.deepCopy();
        if (!r.edit()) {
            for (String field : new String[]{"title", "content", "caption"}) {
                if (view.has(field)) {
                    view.getAsJsonObject(field).remove("raw");
                }
            }
        }
        return view;
    }

    private void createPost(Request r) throws Reply {
        if (!r.can("edit_posts")) {
            throw r.forbidden("rest_cannot_create", "Sorry, you are not allowed to create posts as this user.");
        }
        long id = nextId++;
        JsonObject post = new JsonObject();
        post.addProperty("id", id);
        post.addProperty("date", now());
        post.addProperty("date_gmt", now());
        post.addProperty("type", "post");
        post.addProperty("link", r.site() + "/?p=" + id);
        post.addProperty("status", "draft");
        post.addProperty("author", r.userId());
        post.addProperty("featured_media", 0);
        post.addProperty("format", "standard");
        post.add("title", text(""));
        post.add("content", text(""));
        post.add("categories", new JsonArray());
        applyPost(r, post, r.json());
        posts.put(id, post);
        metas.put(id, new LinkedHashMap<>());
        throw new Reply(201, textView(r, post));
    }

    private void updatePost(Request r, JsonObject post) throws Reply {
        if (!canEdit(r, post)) {
            throw r.forbidden("rest_cannot_edit", "Sorry, you are not allowed to edit this post.");
        }
        applyPost(r, post, r.json());
        saveMapRow(post);
        throw new Reply(200, textView(r, post));
    }

    private void applyPost(Request r, JsonObject post, JsonObject body) throws Reply {
        if (body.has("status")) {
            String status = body.get("status").getAsString();
            // Any other status is stored without a check, future or an unknown word alike.
            // WordPress asks publish_posts for future too and rejects a status outside its list
            // with 400.
            if ((status.equals("publish") || status.equals("private")) && !r.can("publish_posts")) {
                throw r.forbidden("rest_cannot_publish", "Sorry, you are not allowed to publish posts in this post type.");
            }
            post.addProperty("status", status);
        }
        if (body.has("featured_media")) {
            long mediaId = body.get("featured_media").getAsLong();
            if (mediaId != 0 && !media.containsKey(mediaId)) {
                throw error(400, "rest_invalid_featured_media", "Invalid featured media ID.");
            }
            post.addProperty("featured_media", mediaId);
        }
        for (String field : new String[]{"title", "content"}) {
            if (body.has(field)) {
                post.add(field, text(rawText(body.get(field))));
            }
        }
        for (String field : new String[]{"format", "categories"}) {
            if (body.has(field)) {
                post.add(field, body.get(field));
            }
        }
        post.addProperty("modified", now());
        post.addProperty("modified_gmt", now());
    }

    private void deletePost(Request r, JsonObject post) throws Reply {
        if (!canEdit(r, post)) {
            throw r.forbidden("rest_cannot_delete", "Sorry, you are not allowed to delete this post.");
        }
        long id = post.get("id").getAsLong();
        // Only the text true forces deletion, here and for media and comments. WordPress also
        // takes 1 for a boolean parameter, which here trashes instead, or for media gets 501.
        if ("true".equals(r.param("force"))) {
            posts.remove(id);
            metas.remove(id);
            throw new Reply(200, deleted(textView(r, post)));
        }
        if (post.get("status").getAsString().equals("trash")) {
            throw error(410, "rest_already_trashed", "The post has already been deleted.");
        }
        post.addProperty("status", "trash");
        throw new Reply(200, textView(r, post));
    }

    private JsonObject existingMeta(Request r) throws Reply {
        JsonObject meta = metas.get(r.id(1)).get(r.id(2));
        if (meta == null) {
            throw error(404, "rest_meta_invalid_id", "Invalid meta ID.");
        }
        return meta;
    }

    private void saveMeta(Request r, JsonObject post, JsonObject meta, int status) throws Reply {
        JsonObject body = r.json();
        if (!body.has("key") && !meta.has("key")) {
            throw error(400, "rest_missing_callback_param", "Missing parameter(s): key");
        }
        if (!meta.has("id")) {
            meta.addProperty("id", nextId++);
            metas.get(post.get("id").getAsLong()).put(meta.get("id").getAsLong(), meta);
        }
        for (String field : new String[]{"key", "value"}) {
            if (body.has(field)) {
                meta.add(field, body.get(field));
            }
        }
        saveMapRow(post);
        throw new Reply(status, meta);
    }

    private Map<String, String> metaValues(long postId) {
        Map<String, String> values = new HashMap<>();
        metas.get(postId).values().forEach(m -> values.put(m.get("key").getAsString(), m.get("value").getAsString()));
        return values;
    }

    /**
     * What the site does for the app's posts map: a published post with a position (the metas
     * az_latitude and az_longitude) has its row in the DynamoDB table mojo-map-posts, under the
     * site name that the app reads with (aws_dynamodb_mojo_site); each publish replaces it.
     */
    private void saveMapRow(JsonObject post) throws Reply {
        long id = post.get("id").getAsLong();
        Map<String, String> values = metaValues(id);
        if (!post.get("status").getAsString().equals("publish") || !values.containsKey("az_latitude") || !values.containsKey("az_longitude")) {
            return;
        }
        JsonObject author = users.get(post.get("author").getAsLong());
        MojoMapPost row = new MojoMapPost();
        row.setMojoSite(MAP_SITE);
        row.setPostId(id);
        row.setPostTitle(post.getAsJsonObject("title").get("rendered").getAsString());
        row.setAuthorName(author != null ? author.get("name").getAsString() : "");
        row.setLatitude(Double.parseDouble(values.get("az_latitude")));
        row.setLongitude(Double.parseDouble(values.get("az_longitude")));
        try {
            row.setDateCreated(dateFormat().parse(post.get("date").getAsString()).getTime());
        } catch (ParseException e) {
            throw error(400, "rest_invalid_date", "Invalid date.");
        }
        new DynamoDBMapper(null).save(row);
    }

    /** Published posts, newest first, as flat items with their counts and approved comments. */
    private void feed(Request r) throws Reply {
        List<JsonObject> published = new ArrayList<>();
        for (JsonObject post : posts.values()) {
            if (post.get("status").getAsString().equals("publish")) {
                published.add(0, post);
            }
        }
        int page = r.param("page") != null ? Integer.parseInt(r.param("page")) : 1;
        int pages = (published.size() + FEED_PAGE_SIZE - 1) / FEED_PAGE_SIZE;
        if (page < 1 || (page > pages && page > 1)) {
            throw error(400, "rest_post_invalid_page_number", "The page number requested is larger than the number of pages available.");
        }
        JsonArray items = new JsonArray();
        for (JsonObject post : published.subList((page - 1) * FEED_PAGE_SIZE, Math.min(page * FEED_PAGE_SIZE, published.size()))) {
            long id = post.get("id").getAsLong();
            Map<String, String> values = metaValues(id);
            JsonObject item = new JsonObject();
            for (String field : new String[]{"id", "author", "date", "modified", "status", "featured_media"}) {
                item.add(field, post.get(field));
            }
            JsonObject author = users.get(post.get("author").getAsLong());
            item.addProperty("author_name", author != null ? author.get("name").getAsString() : "");
            item.addProperty("title", post.getAsJsonObject("title").get("rendered").getAsString());
            JsonObject featured = media.get(post.get("featured_media").getAsLong());
            item.addProperty("media_url", featured != null ? featured.get("source_url").getAsString() : "");
            item.addProperty("image_count", values.getOrDefault("az_images", "0"));
            item.addProperty("video_count", values.getOrDefault("az_videos", "0"));
            item.addProperty("audio_count", values.getOrDefault("az_audio", "0"));
            item.addProperty("location_count", values.containsKey("az_address") || values.containsKey("az_latitude") ? "1" : "0");
            JsonArray postComments = new JsonArray();
            for (JsonObject comment : comments.values()) {
                if (comment.get("post").getAsLong() == id && comment.get("status").getAsString().equals("approved")) {
                    postComments.add(textView(r, comment));
                }
            }
            item.add("comments", postComments);
            items.add(item);
        }
        Reply reply = new Reply(200, items);
        reply.headers.put("X-WP-Total", String.valueOf(published.size()));
        reply.headers.put("X-WP-TotalPages", String.valueOf(pages));
        throw reply;
    }

    // ---- media

    private JsonObject editableMedia(Request r) throws Reply {
        JsonObject item = media.get(r.id(1));
        if (item == null) {
            throw error(404, "rest_post_invalid_id", "Invalid post ID.");
        }
        if (!canEdit(r, item)) {
            throw r.forbidden("rest_cannot_edit", "Sorry, you are not allowed to edit this post.");
        }
        return item;
    }

    private void createMedia(Request r) throws Reply {
        if (!r.can("upload_files")) {
            throw r.forbidden("rest_cannot_create", "Sorry, you are not allowed to upload media on this site.");
        }
        Map<String, String> fields = new HashMap<>();
        String[] file = new String[2];
        byte[] data = multipart(r, fields, file);
        if (data == null) {
            throw error(400, "rest_upload_no_data", "No data supplied.");
        }
        String name = file[0];
        // Taken names go to name-2.ext, name-3.ext and so on, all directly under uploads. By
        // default WordPress files uploads under year and month folders and starts its suffixes at
        // -1.
        for (int n = 2; files.containsKey(name); n++) {
            name = file[0].replaceFirst("(\\.\\w+)?$", "-" + n + "$1");
        }
        files.put(name, data);
        makeSizes(name, data);
        // The part's own Content-Type is taken as given, whereas WordPress checks the type against
        // the file's extension.
        String mimeType = file[1] != null ? file[1] : URLConnection.guessContentTypeFromName(name);
        long id = nextId++;
        JsonObject item = new JsonObject();
        item.addProperty("id", id);
        item.addProperty("date", now());
        item.addProperty("date_gmt", now());
        item.addProperty("type", "attachment");
        item.addProperty("status", "inherit");
        item.addProperty("author", r.userId());
        item.addProperty("mime_type", mimeType);
        item.addProperty("media_type", mimeType != null && mimeType.startsWith("image/") ? "image" : "file");
        item.addProperty("source_url", r.site() + "/wp-content/uploads/" + name);
        String title = fields.containsKey("title") ? fields.get("title") : name.replaceFirst("\\.\\w+$", "");
        item.add("title", text(title));
        item.addProperty("slug", uniqueSlug(title));
        item.add("caption", text(fields.getOrDefault("caption", "")));
        item.addProperty("post", fields.containsKey("post") ? Long.parseLong(fields.get("post")) : 0);
        media.put(id, item);
        throw new Reply(201, textView(r, item));
    }

    /** Like WordPress: lower case, runs of other signs to "-", then "-2", "-3"... when taken. */
    private String uniqueSlug(String title) {
        String base = title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        String slug = base;
        for (int n = 2; slugTaken(slug); n++) {
            slug = base + "-" + n;
        }
        return slug;
    }

    private boolean slugTaken(String slug) {
        for (JsonObject item : media.values()) {
            if (item.get("slug").getAsString().equals(slug)) {
                return true;
            }
        }
        return false;
    }

    private void updateMedia(Request r, JsonObject item) throws Reply {
        JsonObject body = r.json();
        for (String field : new String[]{"title", "caption"}) {
            if (body.has(field)) {
                item.add(field, text(rawText(body.get(field))));
            }
        }
        if (body.has("post")) {
            item.add("post", body.get("post"));
        }
        throw new Reply(200, textView(r, item));
    }

    private void deleteMedia(Request r, JsonObject item) throws Reply {
        if (!"true".equals(r.param("force"))) {
            throw error(501, "rest_trash_not_supported", "Media does not support trashing. Set 'force=true' to delete.");
        }
        media.remove(item.get("id").getAsLong());
        String url = item.get("source_url").getAsString();
        // Only the upload itself is removed, so its -150x150 thumbnail stays in files and is still
        // served. WordPress deletes an attachment's sizes with it.
        files.remove(url.substring(url.lastIndexOf('/') + 1));
        throw new Reply(200, deleted(textView(r, item)));
    }

    /**
     * Reads a multipart/form-data body: the text fields into fields, the file part's name and
     * type into file; answers the file's bytes, or null when there is none.
     */
    private static byte[] multipart(Request r, Map<String, String> fields, String[] file) throws Reply {
        String type = String.valueOf(r.exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        // Only multipart/form-data is taken. WordPress also takes the file as the raw body, named
        // by a Content-Disposition header.
        if (!type.startsWith("multipart/form-data") || at < 0) {
            throw error(400, "rest_upload_no_data", "No data supplied.");
        }
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + type.substring(at + 9).replace("\"", "");
        byte[] data = null;
        for (String part : body.split(Pattern.quote(delimiter))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            String content = part.substring(split + 4, part.length() - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            Matcher contentType = Pattern.compile("(?i)Content-Type: *([^\r\n;]+)").matcher(head);
            if (fileName.find()) {
                file[0] = fileName.group(1);
                file[1] = contentType.find() ? contentType.group(1).trim() : null;
                data = content.getBytes(StandardCharsets.ISO_8859_1);
            } else if (name.find()) {
                fields.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return data;
    }

    private static void sendFile(HttpExchange exchange, byte[] data, String name) throws IOException, Reply {
        if (data == null) {
            throw error(404, "not_found", "No such file.");
        }
        String type = URLConnection.guessContentTypeFromName(name);
        exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    /**
     * /resize?src=URL&w=W&h=H: the image of URL (an upload of this site, or fetched) scaled to fit
     * W x H (a missing side follows the other one's scale).
     */
    private void resize(Request r) throws IOException, Reply {
        String src = String.valueOf(r.param("src"));
        byte[] data = src.contains("/wp-content/uploads/") ? files.get(src.substring(src.lastIndexOf('/') + 1)) : fetch(src);
        BufferedImage image = data != null ? ImageIO.read(new ByteArrayInputStream(data)) : null;
        if (image == null) {
            throw error(404, "not_found", "No such image.");
        }
        double scale = Math.min(r.param("w") != null ? Double.parseDouble(r.param("w")) / image.getWidth() : Double.MAX_VALUE,
                r.param("h") != null ? Double.parseDouble(r.param("h")) / image.getHeight() : Double.MAX_VALUE);
        if (scale == Double.MAX_VALUE) {
            scale = 1;
        }
        int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
        sendFile(r.exchange, scaled(image, 0, 0, image.getWidth(), image.getHeight(), width, height, "jpg"), "resized.jpg");
    }

    /** What a URL answers, or null. */
    private static byte[] fetch(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    /** The part x, y, w, h of the image drawn at width x height, in this format (jpg, png...). */
    private static byte[] scaled(BufferedImage image, int x, int y, int w, int h, int width, int height, String format) throws IOException {
        BufferedImage scaled = new BufferedImage(width, height, format.equals("png") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, width, height, x, y, x + w, y + h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, format, out);
        return out.toByteArray();
    }

    /**
     * As WordPress makes the sizes of an uploaded image: name-150x150.ext, the thumbnail, cropped
     * to the middle square. Nothing for a file that is no image.
     */
    private void makeSizes(String name, byte[] data) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
            String format = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            if (image != null && ImageIO.getImageWritersBySuffix(format).hasNext()) {
                // Only the thumbnail size is made, and an image smaller than 150 pixels is scaled
                // up to it. WordPress also makes medium and large sizes and never enlarges an
                // image for a size.
                int side = Math.min(image.getWidth(), image.getHeight());
                files.put(name.replaceFirst("(\\.\\w+)$", "-150x150$1"), scaled(image, (image.getWidth() - side) / 2,
                        (image.getHeight() - side) / 2, side, side, 150, 150, format));
            }
        } catch (IOException notAnImage) {
            // no sizes
        }
    }

    /**
     * /transcode?url=URL: the URL that the uploaded video of URL plays at, as text. Nothing is
     * transcoded here, so that is the video's own URL.
     */
    private static void transcode(Request r) throws IOException, Reply {
        if (r.param("url") == null) {
            throw error(400, "rest_missing_callback_param", "Missing parameter(s): url");
        }
        sendFile(r.exchange, r.param("url").getBytes(StandardCharsets.UTF_8), "url.txt");
    }

    // ---- comments

    private void createComment(Request r) throws Reply {
        if (r.user == null) {
            throw error(401, "rest_comment_login_required", "Sorry, you must be logged in to comment.");
        }
        JsonObject body = r.json();
        long authorId = body.has("author") ? body.get("author").getAsLong() : r.userId();
        if (authorId != r.userId() && !r.can("moderate_comments")) {
            throw error(403, "rest_comment_invalid_author", "Sorry, you are not allowed to edit 'author' for comments.");
        }
        if (!body.has("post") || !posts.containsKey(body.get("post").getAsLong())) {
            throw error(403, "rest_comment_invalid_post_id", "Sorry, you are not allowed to create this comment without a post.");
        }
        String content = body.has("content") ? rawText(body.get("content")) : "";
        if (content.isEmpty()) {
            throw error(400, "rest_comment_content_invalid", "Invalid comment content.");
        }
        JsonObject author = users.get(authorId);
        long id = nextId++;
        JsonObject comment = new JsonObject();
        comment.addProperty("id", id);
        comment.add("post", body.get("post"));
        // A parent sent in the body is ignored and every comment is top level, whereas WordPress
        // stores the parent it is given.
        comment.addProperty("parent", 0);
        comment.addProperty("author", authorId);
        comment.addProperty("author_name", body.has("author_name") ? body.get("author_name").getAsString()
                : author != null ? author.get("name").getAsString() : "");
        comment.addProperty("date", now());
        comment.addProperty("date_gmt", now());
        comment.add("content", text(content));
        comment.addProperty("status", r.can("moderate_comments") ? "approved" : "hold");
        comment.addProperty("type", "comment");
        comments.put(id, comment);
        throw new Reply(201, textView(r, comment));
    }

    private void deleteComment(Request r) throws Reply {
        JsonObject comment = comments.get(r.id(1));
        if (comment == null) {
            throw error(404, "rest_comment_invalid_id", "Invalid comment ID.");
        }
        if (comment.get("author").getAsLong() != r.userId() && !r.can("moderate_comments")) {
            throw r.forbidden("rest_cannot_delete", "Sorry, you are not allowed to delete this comment.");
        }
        if ("true".equals(r.param("force"))) {
            comments.remove(r.id(1));
            throw new Reply(200, deleted(textView(r, comment)));
        }
        // A comment already in trash is trashed again and answered 200, whereas WordPress answers
        // 410 rest_already_trashed.
        comment.addProperty("status", "trash");
        throw new Reply(200, textView(r, comment));
    }

    // ---- shared

    /** The items that pass, at most per_page (default 10) of them. */
    private static JsonArray list(Request r, Iterable<JsonObject> items, Predicate<JsonObject> filter) {
        int perPage = r.param("per_page") != null ? Integer.parseInt(r.param("per_page")) : 10;
        JsonArray result = new JsonArray();
        // Items come in the order they were added, with no page, order or X-WP-Total support and
        // no cap on per_page. WordPress sorts posts, media and comments newest first and rejects
        // per_page above 100.
        for (JsonObject item : items) {
            if (filter.test(item) && result.size() < perPage) {
                result.add(textView(r, item));
            }
        }
        return result;
    }

    private static String queryParam(String rawQuery, String name) {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static boolean matches(JsonObject item, String field, String value) {
        return value == null || (item.has(field) && item.get(field).getAsString().equals(value));
    }

    private static JsonArray array(Iterable<JsonObject> items) {
        JsonArray array = new JsonArray();
        items.forEach(array::add);
        return array;
    }

    private static JsonObject deleted(JsonObject previous) {
        JsonObject result = new JsonObject();
        result.addProperty("deleted", true);
        result.add("previous", previous);
        return result;
    }

    private static JsonObject text(String raw) {
        JsonObject text = new JsonObject();
        text.addProperty("raw", raw);
        // rendered is the raw text unchanged, whereas WordPress passes it through its filters,
        // which for post content add paragraph tags.
        text.addProperty("rendered", raw);
        return text;
    }

    /** A text field sent as a string or as {"raw": ...}. */
    private static String rawText(JsonElement value) {
        if (value.isJsonObject()) {
            JsonObject object = value.getAsJsonObject();
            JsonElement raw = object.has("raw") ? object.get("raw") : object.get("rendered");
            return raw != null && !raw.isJsonNull() ? raw.getAsString() : "";
        }
        return value.isJsonNull() ? "" : value.getAsString();
    }

    private static String now() {
        return dateFormat().format(new Date());
    }

    /** The site's dates: its time zone is UTC. */
    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
