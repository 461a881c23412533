/*
 * Queries DynamoDB for the map posts of the current site, optionally bounded by creation time, and
 * returns them as a fully loaded list. The three static factories are the only way to build the
 * task, since the constructor is private. A value of -1 marks a missing bound, and exec turns the
 * given bounds into at most one range-key condition on an index queried by site. The mapper and
 * the site value are fields inherited from the superclass.
 */
package com.symeria.mojodroid.data.tasks.postlocation;

import android.content.Context;

import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.mojodroid.aws.dynamodb.AmazonDynamoDbTask;
import com.symeria.mojodroid.aws.dynamodb.model.MojoMapPost;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBQueryExpression;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.PaginatedQueryList;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;

import java.util.ArrayList;
import java.util.List;

public class GetPostMapMarkerTask extends AmazonDynamoDbTask<List<MojoMapPost>> {
    /**
     * Exclusive lower bound on creation time; -1 means unbounded, so -1 itself cannot serve as a
     * real bound.
     */
    private long createdAfter;
    /**
     * Exclusive upper bound on creation time, with the same -1 meaning no bound.
     */
    private long createdBefore;

    public static GetPostMapMarkerTask getMarkersAfter(Context context, long createdAfter, BaseTaskCallback<List<MojoMapPost>> taskCallback) {
        return new GetPostMapMarkerTask(context, createdAfter, -1, taskCallback);
    }

    public static GetPostMapMarkerTask getMarkersBefore(Context context, long createdBefore, BaseTaskCallback<List<MojoMapPost>> taskCallback) {
        return new GetPostMapMarkerTask(context, -1, createdBefore, taskCallback);
    }

    public static GetPostMapMarkerTask getMarkersBetween(Context context, long createdAfter, long createdBefore, BaseTaskCallback<List<MojoMapPost>> taskCallback) {
        return new GetPostMapMarkerTask(context, createdAfter, createdBefore, taskCallback);
    }

    private GetPostMapMarkerTask(Context context, long createdAfter, long createdBefore, BaseTaskCallback<List<MojoMapPost>> taskCallback) {
        super(context, taskCallback);

        this.createdAfter = createdAfter;
        this.createdBefore = createdBefore;
    }

    @Override
    protected List<MojoMapPost> exec() throws Exception {
        // GT and LT are strict, so posts created exactly at a bound are excluded. A key takes one
        // condition, so two bounds become one BETWEEN, which is inclusive: each bound moves in by 1.
        Condition afterCondition = (createdAfter != -1) ? new Condition()
                .withComparisonOperator(ComparisonOperator.GT)
                .withAttributeValueList(new AttributeValue().withN(createdAfter + "")) : null;
        Condition beforeCondition = (createdBefore != -1) ? new Condition()
                .withComparisonOperator(ComparisonOperator.LT)
                .withAttributeValueList(new AttributeValue().withN(createdBefore + "")) : null;
        // Merging is needed because the query expression is given a single condition for the one
        // range key.
        if (afterCondition != null && beforeCondition != null) {
            // For example, bounds 100 and 200 become BETWEEN 101 and 199, which keeps the strict
            // meaning for whole-number times.
            afterCondition = new Condition().withComparisonOperator(ComparisonOperator.BETWEEN)
                    .withAttributeValueList(new AttributeValue().withN((createdAfter + 1) + ""),
                            new AttributeValue().withN((createdBefore - 1) + ""));
            beforeCondition = null;
        }

        MojoMapPost postQuery = new MojoMapPost();
        // Only the site is set on the probe object, so it supplies the hash key value the query
        // matches.
        postQuery.setMojoSite(mojoSite);

        // dateCreated is the range key of this index only, not of the table.
        DynamoDBQueryExpression<MojoMapPost> queryExpression = new DynamoDBQueryExpression<MojoMapPost>()
                .withHashKeyValues(postQuery).withConsistentRead(false)
                .withIndexName("mojoSite-dateCreated-index");

        if (afterCondition != null) {
            // The index's range key is "dateCreated"; the bounds apply to that attribute.
            queryExpression = queryExpression.withRangeKeyCondition("dateCreated", afterCondition);
        }
        if (beforeCondition != null) {
            queryExpression = queryExpression.withRangeKeyCondition("dateCreated", beforeCondition);
        }

        // Reads are eventually consistent, so a post written moments earlier may be missing. The
        // mapper returns a lazy list that fetches further result pages as it is iterated.
        PaginatedQueryList<MojoMapPost> mojoMapPostList = mapper.query(MojoMapPost.class, queryExpression);

        List<MojoMapPost> mojoMapMarkers = new ArrayList<>();

        // force list to load
        for (MojoMapPost mojoMapPost : mojoMapPostList) {
            // Walking every element fetches all pages here, so the caller receives a plain
            // ArrayList whose reads make no further requests.
            mojoMapMarkers.add(mojoMapPost);
        }
        return mojoMapMarkers;
    }
}
