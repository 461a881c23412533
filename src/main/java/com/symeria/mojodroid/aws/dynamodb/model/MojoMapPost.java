/*
 * Maps one geotagged post to the mojo-map-posts table and serves as a marker item for the maps
 * clustering library. The table key is site plus postId. A global secondary index named
 * mojoSite-dateCreated-index reuses the site as its hash key with dateCreated as range key, so
 * posts for a site can also be queried in creation order. getPosition derives the marker position
 * from the stored coordinates and is excluded from persistence.
 */
package com.symeria.mojodroid.aws.dynamodb.model;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBIgnore;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBIndexHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBIndexRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

@DynamoDBTable(tableName = "mojo-map-posts")
public class MojoMapPost implements ClusterItem {
    private String mojoSite;
    private long postId;
    private String postTitle;
    private String authorName;
    private double latitude;
    private double longitude;
    private long dateCreated;

    @DynamoDBAttribute(attributeName = "mojoSite")
    @DynamoDBHashKey
    @DynamoDBIndexHashKey(globalSecondaryIndexName = "mojoSite-dateCreated-index")
    public String getMojoSite() {
        return mojoSite;
    }

    public void setMojoSite(String mojoSite) {
        this.mojoSite = mojoSite;
    }

    @DynamoDBAttribute(attributeName = "postId")
    @DynamoDBRangeKey
    public long getPostId() {
        return postId;
    }

    public void setPostId(long postId) {
        this.postId = postId;
    }

    @DynamoDBAttribute(attributeName = "postTitle")
    public String getPostTitle() {
        return postTitle;
    }

    public void setPostTitle(String postTitle) {
        this.postTitle = postTitle;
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

    @DynamoDBAttribute(attributeName = "dateCreated")
    @DynamoDBIndexRangeKey(globalSecondaryIndexName = "mojoSite-dateCreated-index")
    public long getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(long dateCreated) {
        this.dateCreated = dateCreated;
    }

    /**
     * Ignored by the mapper, so no position attribute is written; a new LatLng is built from
     * latitude and longitude on each call.
     */
    @DynamoDBIgnore
    @Override
    public LatLng getPosition() {
        return new LatLng(getLatitude(), getLongitude());
    }

    @Override
    public String toString() {
        return "MojoMapPost{" +
                "mojoSite='" + mojoSite + '\'' +
                ", postId=" + postId +
                ", postTitle='" + postTitle + '\'' +
                ", authorName='" + authorName + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", dateCreated=" + dateCreated +
                '}';
    }
}
