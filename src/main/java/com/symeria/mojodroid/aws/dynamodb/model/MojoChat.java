/*
 * Maps one chat message to the mojo-chat table, keyed by site as hash key and date as range key.
 * equals and hashCode use exactly those two key attributes. compareTo orders by date alone, so a
 * sorted collection keeps messages in time order.
 */
package com.symeria.mojodroid.aws.dynamodb.model;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

@DynamoDBTable(tableName = "mojo-chat")
public class MojoChat implements Comparable<MojoChat> {
    private String mojoSite;
    private long date;
    private long authorId;
    private String authorName;
    private String message;
    /**
     * Not annotated like the mapped attributes; holds -1 until code sets it.
     */
    public long rowId = -1;

    @DynamoDBAttribute(attributeName = "mojoSite")
    @DynamoDBHashKey
    public String getMojoSite() {
        return mojoSite;
    }

    public void setMojoSite(String mojoSite) {
        this.mojoSite = mojoSite;
    }

    @DynamoDBAttribute(attributeName = "date")
    @DynamoDBRangeKey
    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    @DynamoDBAttribute(attributeName = "authorId")
    public long getAuthorId() {
        return authorId;
    }

    public void setAuthorId(long authorId) {
        this.authorId = authorId;
    }

    @DynamoDBAttribute(attributeName = "authorName")
    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    @DynamoDBAttribute(attributeName = "message")
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MojoChat mojoChat = (MojoChat) o;

        if (date != mojoChat.date) return false;
        // Requires mojoSite to be non-null on this object; two chats are equal when site and date
        // match, whatever their author or text.
        return mojoSite.equals(mojoChat.mojoSite);
    }

    @Override
    public int hashCode() {
        int result = mojoSite.hashCode();
        // Folds the 64-bit date into an int by XOR of its halves; for date 2^32+5 the halves are 1
        // and 5, giving 4.
        result = 31 * result + (int) (date ^ (date >>> 32));
        return result;
    }

    @Override
    public int compareTo(MojoChat o) {
        // Returns -1, 1 or 0 by date alone, and 0 for null; chats with the same date on different
        // sites compare as 0 even though equals is false. For dates 5 and 9 the result is -1.
        return o != null ? date < o.date ? -1 : date > o.date ? 1 : 0 : 0;
    }

    @Override
    public String toString() {
        return "MojoChat{" +
                "mojoSite='" + mojoSite + '\'' +
                ", date=" + date +
                ", authorId=" + authorId +
                ", authorName='" + authorName + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
