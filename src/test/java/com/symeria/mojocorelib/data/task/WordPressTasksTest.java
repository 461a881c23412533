/*
 * Runs the app's WordPress tasks and admin-client calls against the WordPressStandIn site, then
 * checks what reached the site and the local MojoDatabase tables. Each test starts the site again
 * and logs out in setUp, builds a task or call with an Outcome as its callback, and reads the
 * result through Outcome.get(), which spins the Robolectric main looper until a callback arrives.
 * Afterwards the tests query the taxonomies, posts and attachments tables directly, or read back
 * from the site through the admin client. The tests share no state beyond the database, the
 * preferences and the site.
 */
package com.symeria.mojocorelib.data.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.symeria.athena.auth.LoginAccountHelper;
import com.symeria.athena.tasks.BaseAsyncTask;
import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.athena.utils.PasswordHashUtil;
import com.symeria.mojocorelib.data.MojoDatabase;
import com.symeria.mojocorelib.data.model.MojoMediaDto;
import com.symeria.mojocorelib.data.task.media.BatchMediaTask;
import com.symeria.mojocorelib.data.task.other.FetchCategoriesTask;
import com.symeria.mojocorelib.data.task.other.ValidateUserTask;
import com.symeria.mojocorelib.data.task.post.RestorePostTask;
import com.symeria.mojocorelib.data.task.post.TrashPostTask;
import com.symeria.mojocorelib.wordpress.WpConfig;
import com.symeria.wp_api_v2_client_android.model.Post;
import com.symeria.wp_api_v2_client_android.model.User;
import com.symeria.wp_api_v2_client_android.rest.HttpServerErrorResponse;
import com.symeria.wp_api_v2_client_android.rest.WordPressRestResponse;
import com.symeria.wp_api_v2_client_android.util.WordpressPreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import standin.wordpress.WordPressStandIn;

/**
 * The app's WordPress tasks against the stand-in site.
 */
@RunWith(RobolectricTestRunner.class)
public class WordPressTasksTest {

    /**
     * Robolectric's application, shared by the tasks, MojoDatabase.getInstance and the preference
     * helpers, so that they all see the same database and preferences.
     */
    private Context context;

    @Before
    public void setUp() throws Exception {
        // The site is started before the context is taken and before WpConfig.logout runs, so each
        // test finds it up before any task or client call is made.
        WordPressStandIn.start();
        context = RuntimeEnvironment.getApplication();
        // Logging out before every test means a test that signs in or stores a username leaves
        // nothing behind for the next test.
        WpConfig.logout();
    }

    /** Records a task's or a call's outcome; get() waits for it while the main looper runs. */
    private static class Outcome<T> implements BaseTaskCallback<T>, WordPressRestResponse {
        /**
         * Every callback sets done last, after value, failure or error, so that await() stops only
         * once the result is recorded.
         */
        private boolean done;
        private Object value;
        private String failure;
        private HttpServerErrorResponse error;

        @Override
        public void onTaskSuccess(T result) {
            value = result;
            done = true;
        }

        @Override
        public void onTaskResultNull() {
            done = true;
        }

        @Override
        public void onTaskFailure(BaseAsyncTask task, String errorMessage) {
            failure = errorMessage;
            done = true;
        }

        @Override
        public void onSuccess(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void onFailure(HttpServerErrorResponse error) {
            this.error = error;
            // The failure text joins the server's code and message, for example "code: message".
            // get() then shows this text when its assertNull fails.
            failure = error.getCode() + ": " + error.getMessage();
            done = true;
        }

        /**
         * Asserts that no failure arrived, so any onTaskFailure or onFailure fails the test here.
         * After onTaskResultNull, value stays null and null is returned.
         */
        Object get() throws InterruptedException {
            await();
            assertNull(failure);
            return value;
        }

        /**
         * Unlike get(), this makes no assertion about failure, for tests that expect the call to
         * be refused. It returns null if the call succeeded.
         */
        HttpServerErrorResponse error() throws InterruptedException {
            await();
            return error;
        }

        private void await() throws InterruptedException {
            // Polls at most 1000 times, sleeping 10 ms each time, so about 10 s of sleep in all.
            // Idling the main looper on each pass runs the callbacks that the tasks post to the
            // main thread, which would otherwise never run.
            for (int i = 0; i < 1000 && !done; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Reached with done still false only after all 1000 passes, which makes a task that
            // never answers fail instead of hanging.
            assertTrue("no answer", done);
        }
    }

    @Test
    public void categoriesOfTheSiteAreStoredWithoutTheUgcOnes() throws Exception {
        Outcome<Boolean> outcome = new Outcome<>();
        // The task reports true once it has stored the site's categories.
        new FetchCategoriesTask(context, outcome).run();
        assertEquals(true, outcome.get());

        // Rows are sorted by wp_taxonomy_id so that the joined string has a fixed order.
        Cursor c = MojoDatabase.getInstance(context).getReadableDatabase().query("taxonomies",
                new String[]{"wp_taxonomy_id", "wp_parent_id", "name", "type"}, null, null, null, null, "wp_taxonomy_id");
        StringBuilder rows = new StringBuilder();
        while (c.moveToNext()) {
            rows.append(c.getLong(0)).append('/').append(c.getLong(1)).append(' ').append(c.getString(2)).append(' ').append(c.getString(3)).append(';');
        }
        c.close();
        // Each entry reads id/parent name type. For example, "4/2 Local news" is category 4 with
        // parent 2 (News), and a parent of 0 marks a top-level category.
        assertEquals("1/0 Uncategorized category;2/0 News category;3/0 Sport category;4/2 Local news category;", rows.toString());
    }

    @Test
    public void userIsValidatedByEmailAndRefusedWhenTheSiteHasNone() throws Exception {
        // ValidateUserTask looks up the email stored by LoginAccountHelper. "mojoadmin@localhost"
        // is an account the site already has, which the sign-up test below also relies on.
        LoginAccountHelper.with(context).setUserEmail("mojoadmin@localhost");
        Outcome<Boolean> known = new Outcome<>();
        new ValidateUserTask(context, known).run();
        assertEquals(true, known.get());

        LoginAccountHelper.with(context).setUserEmail("nobody@localhost");
        Outcome<Boolean> unknown = new Outcome<>();
        new ValidateUserTask(context, unknown).run();
        // An email the site does not know gives a false result, not a failure, because get() would
        // fail on a failure.
        assertEquals(false, unknown.get());
    }

    @Test
    public void postIsTrashedAndRestoredOnTheSiteAndLocally() throws Exception {
        // A reporter (author) made by the admin client as the setup does, with one published post
        String login = "reporter" + System.nanoTime();
        Outcome<Object> created = new Outcome<>();
        // The nanoTime suffix makes the login unique, so createUser never hits the taken-login
        // error checked in the sign-up test. The password is passed through
        // PasswordHashUtil.encrypt here and again in getClient below, so both use the same value.
        WpConfig.getAdminClient(context).createUser(new User().withUsername(login).withEmail(login + "@localhost")
                .withPassword(PasswordHashUtil.encrypt(login)).withName("Reporter").withRoles(Collections.singletonList("author")), created);
        assertEquals("author", ((User) created.get()).getRole());
        // Stores the reporter's username for the app, so the app has this reporter as the current
        // WordPress user.
        WordpressPreferenceHelper.with(context).setWordPressUsername(login);
        // The post is created through the reporter's own client and synchronously (execute()), so
        // it exists on the site before the local row points at it.
        Post post = WpConfig.getClient(context, login, PasswordHashUtil.encrypt(login))
                .createPost(new Post().withTitle("Flood").withContent("<p>Water</p>").withStatus("publish")).execute().body();

        SQLiteDatabase db = MojoDatabase.getInstance(context).getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("blog_id", -1);
        row.put("wp_post_id", post.getId());
        row.put("title", "Flood");
        row.put("status", "publish");
        // The local row links to the site post through wp_post_id. Its generated _id (rowId) is
        // the id that TrashPostTask, RestorePostTask and localStatus use.
        long rowId = db.insert("posts", null, row);

        Outcome<Boolean> trashed = new Outcome<>();
        // Trashing has to change both sides, so the test checks the local status and the site's
        // status (read back by the admin client).
        new TrashPostTask(context, rowId, trashed).run();
        assertEquals(true, trashed.get());
        assertEquals("trash", localStatus(db, rowId));
        assertEquals("trash", WpConfig.getAdminClient(context).getPost(post.getId()).execute().body().getStatus());

        Outcome<Boolean> restored = new Outcome<>();
        new RestorePostTask(context, rowId, restored).run();
        // Restoring brings both the local row and the site post back from "trash" to their earlier
        // "publish" status.
        assertEquals(true, restored.get());
        assertEquals("publish", localStatus(db, rowId));
        assertEquals("publish", WpConfig.getAdminClient(context).getPost(post.getId()).execute().body().getStatus());
    }

    @Test
    public void signUpWithATakenLoginOrEmailTellsWhichOneIsTaken() throws Exception {
        // SetupActivity then looks the user up by login or by email
        Outcome<Object> login = new Outcome<>();
        // The login "mojoadmin" already exists, so the call fails. error() returns the server
        // error without asserting, which lets the test read its flags.
        WpConfig.getAdminClient(context).createUser(new User().withUsername("mojoadmin").withEmail("other@localhost").withPassword("x"), login);
        assertTrue(login.error().errorUserNameExists());

        Outcome<Object> email = new Outcome<>();
        // Here the login is new but the email belongs to mojoadmin. The error therefore flags the
        // email and, as the next check shows, not the login.
        WpConfig.getAdminClient(context).createUser(new User().withUsername("other").withEmail("mojoadmin@localhost").withPassword("x"), email);
        assertTrue(email.error().errorUserEmailExists());
        assertFalse(email.error().errorUserNameExists());
    }

    @Test
    public void mediaSavedAgainAfterUploadKeepTheirWordPressIds() throws Exception {
        MojoMediaDto photo = new MojoMediaDto();
        photo.type = MojoMediaDto.TYPE_IMAGE;
        photo.uri = "/sdcard/DCIM/roof.jpg";
        photo.caption = "Roof";
        Outcome<Boolean> saved = new Outcome<>();
        // Saves one image attachment for post row 5, the same row id that the update and query
        // below filter on.
        new BatchMediaTask(context, 5, Collections.singletonList(photo), null, saved).run();
        assertEquals(true, saved.get());

        // As UploadPostTask records an uploaded image
        SQLiteDatabase db = MojoDatabase.getInstance(context).getWritableDatabase();
        ContentValues uploaded = new ContentValues();
        uploaded.put("wp_media_id", 42);
        uploaded.put("upload_state", 1);
        // Fills in the site media id and upload state directly on the saved row, standing in for a
        // finished upload.
        db.update("attachments", uploaded, "post_row_id=?", new String[]{"5"});

        photo.caption = "Roof at dawn";
        Outcome<Boolean> savedAgain = new Outcome<>();
        // Saves the same media again with a changed caption, which must update the existing row,
        // not add a new one or reset its upload fields.
        new BatchMediaTask(context, 5, Collections.singletonList(photo), null, savedAgain).run();
        assertEquals(true, savedAgain.get());

        Cursor c = db.query("attachments", new String[]{"wp_media_id", "upload_state", "caption"}, "post_row_id=?", new String[]{"5"}, null, null, null);
        // Exactly one row means the second save matched the existing attachment and did not insert
        // a duplicate.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // The id 42 and upload state 1 set above survive the second save, while the caption takes
        // the new value.
        assertEquals("42 1 Roof at dawn", c.getLong(0) + " " + c.getInt(1) + " " + c.getString(2));
        c.close();
    }

    private static String localStatus(SQLiteDatabase db, long rowId) {
        Cursor c = db.query("posts", new String[]{"status"}, "_id=?", new String[]{"" + rowId}, null, null, null);
        // Fails the test if no posts row has this _id, instead of reading from an empty cursor.
        assertTrue(c.moveToFirst());
        String status = c.getString(0);
        c.close();
        return status;
    }
}
