/*
 * Base for DynamoDB chat tasks. The constructor prepares an object mapper over the inherited
 * DynamoDB client, looks up the shared local chat database, and reads the chat site key from
 * resources. Subclasses then use the mapper for remote reads and writes and the two database
 * getters for the local cache, which share one cached handle.
 */
package com.symeria.mojodroid.aws.dynamodb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.mojodroid.R;
import com.symeria.mojodroid.aws.AmazonTask;
import com.symeria.mojodroid.aws.data.MojoChatDatabase;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;

public abstract class AmazonDynamoDbTask<Result> extends AmazonTask<Result> {

    /**
     * Built in the constructor, so creating any subclass also creates the DynamoDB client.
     */
    protected DynamoDBMapper mapper;

    /**
     * Hash key value that scopes every remote query and local lookup to one chat site.
     */
    protected String mojoSite;
    private MojoChatDatabase chatDatabase;
    /**
     * Single handle shared by both getters; a read request may return a writable handle that is
     * already open.
     */
    private SQLiteDatabase database;

    public AmazonDynamoDbTask(Context context, BaseTaskCallback<Result> callback) {
        super(context, callback);
        mapper = new DynamoDBMapper(getAmazonDynamoDbClient());
        chatDatabase = MojoChatDatabase.getInstance(context);
        mojoSite = context.getString(R.string.aws_dynamodb_mojo_site);
    }

    protected SQLiteDatabase getReadableChatDatabase() {
        if (chatDatabase == null) {
            throw new IllegalStateException("Database has not been set");
        }
        if (database == null) {
            database = chatDatabase.getReadableDatabase();
        }
        return database;
    }

    /**
     * Replaces a cached read-only handle with a writable one; a handle that is already writable is
     * reused.
     */
    protected SQLiteDatabase getWritableChatDatabase() {
        if (chatDatabase == null) {
            throw new IllegalStateException("Database has not been set");
        }
        if (database == null || database.isReadOnly()) {
            database = chatDatabase.getWritableDatabase();
        }
        return database;
    }
}
