// Stands in for a model class of the AWS SNS client (aws-android-sdk-sns, not served).
package com.amazonaws.services.sns.model;

/**
 * Holds only these three values; the AWS SDK class also carries an attributes map.
 */
public class CreatePlatformEndpointRequest {
    private String platformApplicationArn;
    private String token;
    private String customUserData;

    public CreatePlatformEndpointRequest withPlatformApplicationArn(String platformApplicationArn) {
        this.platformApplicationArn = platformApplicationArn;
        return this;
    }

    public CreatePlatformEndpointRequest withToken(String token) {
        this.token = token;
        return this;
    }

    public CreatePlatformEndpointRequest withCustomUserData(String customUserData) {
        this.customUserData = customUserData;
        return this;
    }

    public String getPlatformApplicationArn() {
        return platformApplicationArn;
    }

    public String getToken() {
        return token;
    }

    public String getCustomUserData() {
        return customUserData;
    }
}
