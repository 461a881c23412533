// Stands in for a model class of the AWS SNS client (aws-android-sdk-sns, not served).
package com.amazonaws.services.sns.model;

public class SubscribeResult {
    private final String subscriptionArn;

    public SubscribeResult(String subscriptionArn) {
        this.subscriptionArn = subscriptionArn;
    }

    public String getSubscriptionArn() {
        return subscriptionArn;
    }

    @Override
    public String toString() {
        // A null ARN prints as null here, while the SDK's toString leaves the entry out and gives
        // {}.
        return "{SubscriptionArn: " + subscriptionArn + "}";
    }
}
