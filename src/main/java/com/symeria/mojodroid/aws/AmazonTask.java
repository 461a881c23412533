/*
 * Base for background tasks that talk to Amazon SNS and DynamoDB. It builds both clients on first
 * use from credentials and a region read from string resources, then caches them per task
 * instance. Subclasses call the getters from their work method and never construct clients
 * themselves.
 */
package com.symeria.mojodroid.aws;

import android.content.Context;

import com.symeria.athena.tasks.BaseAsyncTask;
import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.mojodroid.R;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.RegionUtils;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.sns.AmazonSNSClient;

public abstract class AmazonTask<Result> extends BaseAsyncTask<Result> {
    private AmazonSNSClient snsClient;
    private AmazonDynamoDBClient dynamoDbClient;

    public AmazonTask(Context context, BaseTaskCallback<Result> callback) {
        super(context, callback);
    }

    /**
     * Builds a fresh credentials object on each call from two string resources, so each client
     * gets its own copy.
     */
    private BasicAWSCredentials getCredentials() {

        String s3BucketAccessKey = context.getString(R.string.s3_bucket_access_key);
        String s3BucketSecretKey = context.getString(R.string.s3_bucket_secret_key);

        return new BasicAWSCredentials(s3BucketAccessKey, s3BucketSecretKey);
    }


    /**
     * Creates the SNS client on the first call and sets its region; later calls return the same
     * instance.
     */
    protected AmazonSNSClient getAmazonSnsClient() {
        if (null == snsClient) {
            snsClient = new AmazonSNSClient(getCredentials());
            snsClient.setRegion(RegionUtils.getRegion(context.getString(R.string.aws_region)));
        }
        return snsClient;
    }

    /**
     * Same lazy pattern as the SNS getter, so a task that never touches DynamoDB never builds this
     * client.
     */
    protected AmazonDynamoDBClient getAmazonDynamoDbClient() {
        if (null == dynamoDbClient) {
            dynamoDbClient = new AmazonDynamoDBClient(getCredentials());
            dynamoDbClient.setRegion(RegionUtils.getRegion(context.getString(R.string.aws_region)));
        }
        return dynamoDbClient;
    }


}
