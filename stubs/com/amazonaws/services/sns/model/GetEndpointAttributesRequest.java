// Stands in for a model class of the AWS SNS client (aws-android-sdk-sns, not served).
package com.amazonaws.services.sns.model;

public class GetEndpointAttributesRequest {
    private String endpointArn;

    public GetEndpointAttributesRequest withEndpointArn(String endpointArn) {
        this.endpointArn = endpointArn;
        return this;
    }

    public String getEndpointArn() {
        return endpointArn;
    }
}
