/*
 * Syncs a site's chat messages from DynamoDB into the local cache and returns the cached messages.
 * It can first empty the table, then finds the newest cached date and asks DynamoDB only for
 * messages dated after it. Each returned item is inserted through the repository, which skips
 * duplicates, and the full set for the site is then read back locally and sorted. The result
 * therefore includes messages cached by earlier runs as well as new ones.
 */
package com.symeria.mojodroid.aws.dynamodb.chat;

import android.content.Context;
import android.database.Cursor;

import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.mojodroid.aws.data.MojoChatMessageRepository;
import com.symeria.mojodroid.aws.dynamodb.AmazonDynamoDbTask;
import com.symeria.mojodroid.aws.dynamodb.model.MojoChat;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBQueryExpression;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GetMojoChatsTask extends AmazonDynamoDbTask<List<MojoChat>> {

    private boolean clearBeforeFetch;

    public GetMojoChatsTask(Context context, boolean clearBeforeFetch, BaseTaskCallback<List<MojoChat>> callback) {
        super(context, callback);
        this.clearBeforeFetch = clearBeforeFetch;
    }

    @Override
    protected List<MojoChat> exec() throws Exception {
        // Deletes rows for every site, not only this task's site, which forces a full refetch.
        if (clearBeforeFetch) {
            getWritableChatDatabase().delete(MojoChatMessageRepository.TABLE_NAME, null, null);
        }

        // Is -1 on an empty cache, so the greater-than condition below matches every message; for
        // example, a newest cached date of 1500 fetches only dates of 1501 and later.
        long lastKnownDate = getLastKnownDate();

        MojoChat hashKey = new MojoChat();
        hashKey.setMojoSite(mojoSite);

        // The date is passed as a numeric attribute built from its decimal text.
        Condition rangeKeyComparison = new Condition()
                .withComparisonOperator(ComparisonOperator.GT)
                .withAttributeValueList(new AttributeValue().withN("" + lastKnownDate));

        DynamoDBQueryExpression<MojoChat> queryExpression = new DynamoDBQueryExpression<MojoChat>()
                .withHashKeyValues(hashKey)
                .withRangeKeyCondition("date", rangeKeyComparison)
                .withConsistentRead(false);

        // Every item goes through the duplicate check, so overlapping fetches do not add the same
        // row twice.
        for (MojoChat mojoChat : mapper.query(MojoChat.class, queryExpression)) {
            MojoChatMessageRepository.insert(getWritableChatDatabase(), mojoChat);
        }

        List<MojoChat> mojoChats = new ArrayList<>();

        String[] whereArgs = new String[]{mojoSite};


        // Selects all columns, because mapFromCursor reads fixed column positions.
        Cursor query = getReadableChatDatabase().query(MojoChatMessageRepository.TABLE_NAME, null, MojoChatMessageRepository.MOJO_SITE + "=?", whereArgs, null, null, MojoChatMessageRepository.DATE + " DESC", null);
        if (null != query) {
            while (query.moveToNext()) {
                mojoChats.add(MojoChatMessageRepository.mapFromCursor(query));
            }
            query.close();
        }



        // The newest-first order from the query is replaced by MojoChat's natural ordering.
        Collections.sort(mojoChats);

        return mojoChats;
    }

    /**
     * Reads only the single newest date for this site, or returns -1 when no row matches.
     */
    private long getLastKnownDate() {
        String[] columns = new String[]{MojoChatMessageRepository.DATE};
        String[] whereArgs = new String[]{mojoSite};

        long date = -1L;
        Cursor query = getReadableChatDatabase().query(MojoChatMessageRepository.TABLE_NAME, columns, MojoChatMessageRepository.MOJO_SITE + "=?", whereArgs, null, null, MojoChatMessageRepository.DATE + " DESC", "1");
        if (null != query) {
            if (query.moveToFirst()) {
                date = query.getLong(0);
            }
            query.close();
        }
        return date;
    }


}
