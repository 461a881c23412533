// Stands in for a model class of the AWS SNS client (aws-android-sdk-sns, not served).
package com.amazonaws.services.sns.model;

public class CreatePlatformEndpointResult {
    private final String endpointArn;

    public CreatePlatformEndpointResult(String endpointArn) {
        this.endpointArn = endpointArn;
    }

    public String getEndpointArn() {
        return endpointArn;
    }
}
