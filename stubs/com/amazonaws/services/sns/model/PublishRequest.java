// Stands in for a model class of the AWS SNS client (aws-android-sdk-sns, not served).
package com.amazonaws.services.sns.model;

public class PublishRequest {
    String message;
    String topicArn;
    String messageStructure;

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTopicArn(String topicArn) {
        this.topicArn = topicArn;
    }

    public void setMessageStructure(String messageStructure) {
        this.messageStructure = messageStructure;
    }

    public String getMessage() {
        return message;
    }

    public String getTopicArn() {
        return topicArn;
    }

    public String getMessageStructure() {
        return messageStructure;
    }
}
