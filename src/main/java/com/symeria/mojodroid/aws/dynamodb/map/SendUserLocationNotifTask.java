/*
 * Publishes a LOCATION message carrying a timestamp to the location SNS topic, using the SNS
 * client from the base task. The time comes from an SNTP request with the device clock as
 * fallback. The message is written by hand as SNS JSON-structure text, and the task then waits
 * five seconds before returning true.
 */
package com.symeria.mojodroid.aws.dynamodb.map;

import android.content.Context;

import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.mojodroid.R;
import com.symeria.mojodroid.aws.AmazonTask;
import com.symeria.mojodroid.aws.dynamodb.SntpClient;
import com.symeria.mojodroid.fcm.FcmModel;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.PublishRequest;

public class SendUserLocationNotifTask extends AmazonTask<Boolean> {

    public SendUserLocationNotifTask(Context context, BaseTaskCallback<Boolean> callback) {
        super(context, callback);
    }

    @Override
    protected Boolean exec() throws Exception {
        SntpClient client = new SntpClient();
        client.requestTime(context.getString(R.string.ntp_host), 30000);
        long time = client.getNtpTime();
        // A result below 1 from the SNTP client, such as 0, falls back to
        // System.currentTimeMillis().
        long timeStamp = time < 1 ? System.currentTimeMillis() : time;

        FcmModel fcmModel = new FcmModel();
        fcmModel.msgType = "LOCATION";
        fcmModel.timeStamp = timeStamp;

        String messageDetails = "\\\"msgType\\\":\\\"" + fcmModel.msgType + "\\\",\\\"timeStamp\\\":" + fcmModel.timeStamp;
        // With message structure json, SNS needs a default key whose value is itself a string; for
        // timeStamp 1000 the text is {"default":"{\"msgType\":\"LOCATION\",\"timeStamp\":1000}"},
        // hence the escaped quotes in messageDetails.
        String message = "{\"default\":\"{" + messageDetails + "}\"}";

        final AmazonSNSClient amazonSNSClient = getAmazonSnsClient();
        final String notificationTopicArn = context.getString(R.string.aws_sns_topic_location);

        System.out.println("=============== TOPIC : " + notificationTopicArn);

        final PublishRequest publishRequest = new PublishRequest();
        publishRequest.setMessage(message);
        publishRequest.setTopicArn(notificationTopicArn);
        // Without this setting, the whole JSON text would be delivered as a literal message body.
        publishRequest.setMessageStructure("json");
        amazonSNSClient.publish(publishRequest);

        // Blocks the task for five seconds after the publish call returns.
        Thread.sleep(5000L);

        return true;
    }
}
