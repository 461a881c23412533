/*
 * Maps one user's reported location to the mojo-map-users table and serves as a clustering item on
 * the map. The key is site plus author id, so the table holds at most one entry per author per
 * site, and each save refreshes it. timeStamp holds the time supplied by the uploader.
 */
package com.symeria.mojodroid.aws.dynamodb.model;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBIgnore;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

@DynamoDBTable(tableName = "mojo-map-users")
public class MojoMapUser implements ClusterItem {
    private String mojoSite;
    private long authorId;
    private String authorName;
    private double latitude;
    private double longitude;
    private long timeStamp;

    @DynamoDBAttribute(attributeName = "mojoSite")
    @DynamoDBHashKey
    public String getMojoSite() {
        return mojoSite;
    }

    public void setMojoSite(String mojoSite) {
        this.mojoSite = mojoSite;
    }

    @DynamoDBAttribute(attributeName = "authorId")
    @DynamoDBRangeKey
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

    @DynamoDBAttribute(attributeName = "latitude")
    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    @DynamoDBAttribute(attributeName = "longitude")
    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @DynamoDBAttribute(attributeName = "timeStamp")
    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * Not persisted; builds a fresh LatLng from the stored latitude and longitude each time it is
     * called.
     */
    @DynamoDBIgnore
    @Override
    public LatLng getPosition() {
        return new LatLng(getLatitude(), getLongitude());
    }
}
