/*
 * Checks that GetPostMapMarkerTask.getMarkersBetween returns only this site's posts created within
 * the range, sorted by creation time. The rows are written directly through DynamoDBMapper.
 */
package com.symeria.mojodroid.data.tasks.postlocation;

import static com.symeria.athena.tasks.TaskRunner.await;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.symeria.mojodroid.R;
import com.symeria.mojodroid.aws.dynamodb.model.MojoMapPost;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GetPostMapMarkerTaskTest {

    @Test
    public void postsCreatedInTheDateRangeComeInDateOrder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String site = context.getString(R.string.aws_dynamodb_mojo_site);
        // the rows are written outside the app; post ids do not follow the dates
        save(site, 1, "Flood in Accra", 1_700_000_300_000L);
        save(site, 2, "Market fire", 1_700_000_100_000L);
        save(site, 3, "Road opened", 1_700_000_240_000L);
        save(site, 5, "School reopened", 1_700_000_200_000L);
        save("other-site", 4, "Elsewhere", 1_700_000_220_000L);

        // The range is 150_000 to 250_000 after the shared 1_700_000_ prefix. Post 2 (100_000) and
        // post 1 (300_000) fall outside it, and post 4 belongs to another site. That leaves post 5
        // (200_000) and post 3 (240_000), in ascending order.
        List<MojoMapPost> posts = await(GetPostMapMarkerTask.getMarkersBetween(context,
                1_700_000_150_000L, 1_700_000_250_000L, null));

        // MojoPostsMapFragment takes the shown range from the first and last of these
        assertEquals(2, posts.size());
        assertEquals("School reopened", posts.get(0).getPostTitle());
        assertEquals("Road opened", posts.get(1).getPostTitle());
    }

    /**
     * Every row shares the same author and coordinates, so only site, id, title and creation time
     * vary between rows.
     */
    private static void save(String site, long postId, String title, long dateCreated) {
        MojoMapPost post = new MojoMapPost();
        post.setMojoSite(site);
        post.setPostId(postId);
        post.setPostTitle(title);
        post.setAuthorName("Esi");
        post.setLatitude(5.6);
        post.setLongitude(-0.19);
        post.setDateCreated(dateCreated);
        new DynamoDBMapper(null).save(post);
    }
}
