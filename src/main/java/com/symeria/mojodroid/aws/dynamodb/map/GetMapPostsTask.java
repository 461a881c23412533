/*
 * Loads every map post stored under the current site. It queries the mojo-map-posts table on its
 * hash key with eventually consistent reads, then copies the lazily paged query result into a
 * plain list that it returns.
 */
package com.symeria.mojodroid.aws.dynamodb.map;

import android.content.Context;

import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.mojodroid.aws.dynamodb.AmazonDynamoDbTask;
import com.symeria.mojodroid.aws.dynamodb.model.MojoMapPost;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBQueryExpression;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.PaginatedQueryList;

import java.util.ArrayList;
import java.util.List;

public class GetMapPostsTask extends AmazonDynamoDbTask<List<MojoMapPost>> {

    public GetMapPostsTask(Context context, BaseTaskCallback<List<MojoMapPost>> callback) {
        super(context, callback);
    }

    @Override
    protected List<MojoMapPost> exec() throws Exception {
        MojoMapPost mojoMapPost = new MojoMapPost();
        // Uses the inherited mojoSite value as the only key condition.
        mojoMapPost.setMojoSite(mojoSite);
        // With no index name the base table is queried, so all posts for the site match and come
        // back in ascending postId order, not by dateCreated.
        DynamoDBQueryExpression<MojoMapPost> queryExpression = new DynamoDBQueryExpression<MojoMapPost>()
                .withHashKeyValues(mojoMapPost)
                .withConsistentRead(false);

        PaginatedQueryList<MojoMapPost> queryPaginatedResults = mapper.query(MojoMapPost.class, queryExpression);
        List<MojoMapPost> postsList = new ArrayList<>();
        // Iterating the paginated list fetches further pages on demand, so all network reads
        // happen here inside exec.
        for (MojoMapPost mojoMapPostEntry : queryPaginatedResults) {
            postsList.add(mojoMapPostEntry);
        }

        return postsList;
    }
}
