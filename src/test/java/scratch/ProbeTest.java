package scratch;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.symeria.mojocorelib.data.MojoDatabase;
import com.symeria.mojodroid.AppHost;
import com.symeria.mojodroid.ui.MojoNavActivity;
import com.symeria.wp_api_v2_client_android.util.WordpressPreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    @Test
    public void probe() throws Exception {
        AppHost host = new AppHost();
        org.robolectric.Shadows.shadowOf(host.app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        WordpressPreferenceHelper.with(host.app).setWordPressUserId(7).setWordPressUsername("x").setInitialSetupDone(true);
        SQLiteDatabase db = MojoDatabase.getInstance(host.app).getWritableDatabase();
        for (String status : new String[]{"draft", "draft", "publish", "trash"}) {
            ContentValues post = new ContentValues();
            post.put("blog_id", -1);
            post.put("wp_author_id", 7);
            post.put("wp_post_id", -1);
            post.put("title", "Post " + status);
            post.put("status", status);
            db.insert("posts", null, post);
        }
        host.start(new Intent(host.app, MojoNavActivity.class));
        System.out.println("SCREEN:\n" + host.screenText());
        System.out.println("TITLE: " + host.current().getTitle() + " / " + ((MojoNavActivity) host.current()).getSupportActionBar().getTitle());
    }
}
