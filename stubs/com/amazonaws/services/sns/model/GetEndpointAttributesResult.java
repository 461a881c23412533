// Stands in for a model class of the AWS SNS client (aws-android-sdk-sns, not served).
package com.amazonaws.services.sns.model;

import java.util.Map;

public class GetEndpointAttributesResult {
    private final Map<String, String> attributes;

    public GetEndpointAttributesResult(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }
}
