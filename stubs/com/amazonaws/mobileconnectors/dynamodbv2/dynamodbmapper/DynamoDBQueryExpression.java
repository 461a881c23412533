// Stands in for the query expression of the AWS Mobile SDK's DynamoDB mapper (aws-android-sdk-ddb-mapper, not
// served). As there, range conditions are kept by attribute name, so a second one on the same name replaces the first.
package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

import com.amazonaws.services.dynamodbv2.model.Condition;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamoDBQueryExpression<T> {
    T hashKeyValues;
    final Map<String, Condition> rangeKeyConditions = new LinkedHashMap<>();
    String indexName;

    public DynamoDBQueryExpression<T> withHashKeyValues(T hashKeyValues) {
        this.hashKeyValues = hashKeyValues;
        return this;
    }

    public DynamoDBQueryExpression<T> withRangeKeyCondition(String rangeKeyAttributeName, Condition rangeKeyCondition) {
        rangeKeyConditions.put(rangeKeyAttributeName, rangeKeyCondition);
        return this;
    }

    public DynamoDBQueryExpression<T> withIndexName(String indexName) {
        this.indexName = indexName;
        return this;
    }

    // Every read here sees the last write, so both kinds of read are the same.
    public DynamoDBQueryExpression<T> withConsistentRead(boolean consistentRead) {
        // A query on a global secondary index runs here whatever this flag says, while DynamoDB
        // refuses consistent reads on such an index and the SDK's expression asks for one unless
        // it is set to false.
        return this;
    }
}
