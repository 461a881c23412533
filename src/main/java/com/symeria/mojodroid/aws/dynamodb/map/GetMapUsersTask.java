/*
 * Loads every user location entry for the current site. It queries mojo-map-users on its hash key
 * with eventually consistent reads and copies the paged result into a list.
 */
package com.symeria.mojodroid.aws.dynamodb.map;

import android.content.Context;

import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.mojodroid.aws.dynamodb.AmazonDynamoDbTask;
import com.symeria.mojodroid.aws.dynamodb.model.MojoMapUser;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBQueryExpression;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.PaginatedQueryList;

import java.util.ArrayList;
import java.util.List;

public class GetMapUsersTask extends AmazonDynamoDbTask<List<MojoMapUser>> {

    public GetMapUsersTask(Context context, BaseTaskCallback<List<MojoMapUser>> callback) {
        super(context, callback);
    }

    @Override
    protected List<MojoMapUser> exec() throws Exception {
        MojoMapUser mojoMapUser = new MojoMapUser();
        mojoMapUser.setMojoSite(mojoSite);
        // A hash-key-only query returns one item per author on the site, in ascending authorId
        // order.
        DynamoDBQueryExpression<MojoMapUser> queryExpression = new DynamoDBQueryExpression<MojoMapUser>()
                .withHashKeyValues(mojoMapUser)
                .withConsistentRead(false);

        PaginatedQueryList<MojoMapUser> queryPaginatedResults = mapper.query(MojoMapUser.class, queryExpression);
        List<MojoMapUser> usersList = new ArrayList<>();
        // Iteration pulls any remaining pages from DynamoDB, so the returned list is complete and
        // separate from the query result.
        for (MojoMapUser mojoMapUserEntity : queryPaginatedResults) {
            usersList.add(mojoMapUserEntity);
        }

        return usersList;
    }
}
