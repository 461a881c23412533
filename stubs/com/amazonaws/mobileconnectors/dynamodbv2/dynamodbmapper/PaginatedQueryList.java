// Stands in for the query result list of the AWS Mobile SDK's DynamoDB mapper (aws-android-sdk-ddb-mapper, not
// served): the tables live in this process, so every page is there at once.
package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

import java.util.ArrayList;
import java.util.List;

/**
 * As an ArrayList, this list accepts add, set and remove, which the SDK's paginated list refuses
 * with UnsupportedOperationException.
 */
public class PaginatedQueryList<T> extends ArrayList<T> {
    PaginatedQueryList(List<T> items) {
        super(items);
    }
}
