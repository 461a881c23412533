// Stands in for a model class of the AWS SNS client (aws-android-sdk-sns, not served).
package com.amazonaws.services.sns.model;

public class DeleteEndpointRequest {
    private String endpointArn;

    public void setEndpointArn(String endpointArn) {
        this.endpointArn = endpointArn;
    }

    public String getEndpointArn() {
        return endpointArn;
    }
}
