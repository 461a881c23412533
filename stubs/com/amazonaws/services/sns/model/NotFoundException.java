// Stands in for a model class of the AWS SNS client (aws-android-sdk-sns, not served).
package com.amazonaws.services.sns.model;

import com.amazonaws.AmazonServiceException;

public class NotFoundException extends AmazonServiceException {
    public NotFoundException(String message) {
        super(message);
    }
}
