/*
 * Saves one chat message remotely and locally, then announces it through an SNS topic. It first
 * stamps the message with network time, falling back to the device clock when that fails. It then
 * stores it with the DynamoDB mapper and in the local cache, and publishes a message in JSON
 * structure. That message holds one payload for the default target and alert payloads for the two
 * iOS push keys.
 */
package com.symeria.mojodroid.aws.dynamodb.chat;

import android.content.Context;

import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.mojodroid.R;
import com.symeria.mojodroid.aws.data.MojoChatMessageRepository;
import com.symeria.mojodroid.aws.dynamodb.AmazonDynamoDbTask;
import com.symeria.mojodroid.aws.dynamodb.SntpClient;
import com.symeria.mojodroid.aws.dynamodb.model.MojoChat;
import com.symeria.mojodroid.fcm.FcmModel;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.PublishRequest;

public class InsertMojoChatTask extends AmazonDynamoDbTask<Boolean> {

    private MojoChat chat;

    public InsertMojoChatTask(Context context, MojoChat chat, BaseTaskCallback<Boolean> callback) {
        super(context, callback);
        this.chat = chat;
    }

    @Override
    protected Boolean exec() throws Exception {
        SntpClient sntpClient = new SntpClient();
        // Waits up to 30000 ms for a reply; the boolean result is ignored, and failure is detected
        // from the time value instead.
        sntpClient.requestTime(context.getString(R.string.ntp_host), 30000);

        long date = sntpClient.getNtpTime();

        // After a failed request ntpTime is still 0, so the device clock is used instead.
        if (date < 1) {
            date = System.currentTimeMillis();
        }

        // The stamped date becomes part of the identity the local cache uses for duplicates, so
        // later syncs do not store this message a second time.
        chat.setDate(date);

        // Remote save happens first; if it throws, nothing is cached locally or published.
        mapper.save(chat);
        MojoChatMessageRepository.insert(getWritableChatDatabase(), chat);

        AmazonSNSClient amazonSNSClient = getAmazonSnsClient();
        String chatTopicArn = context.getString(R.string.aws_sns_topic_chat);

        String plainMessage = "New message : " + chat.getAuthorName() + " - " + chat.getMessage();

        FcmModel model = new FcmModel();
        model.msgType = "CHAT_MSG";
        model.timeStamp = date;
        model.message = chat.getMessage();
        model.authorName = chat.getAuthorName();
        model.authorId = chat.getAuthorId();


        // Fields of the inner object without its braces, with quotes written as \" because the
        // object is embedded inside a JSON string value; the callers add the braces.
        String gcmModel = "\\\"authorId\\\":"+model.authorId+","+
                "\\\"author\\\":\\\""+escapeNested(model.authorName)+"\\\","+
                "\\\"message\\\":\\\""+escapeNested(model.message)+"\\\","+
                "\\\"msgType\\\":\\\"CHAT_MSG\\\","+
                "\\\"newPost\\\":false,"+
                "\\\"postId\\\":0,"+
                "\\\"timeStamp\\\":"+model.timeStamp;

        String escapedPlainMessage = escapeNested(plainMessage);
        // With message structure json, SNS requires a default key; its value is the inner object
        // as an escaped string.
        String defaultMessage = "{\"default\":\"{" + gcmModel + "}\",";
        // Wraps the plain text as the alert and puts the same fields under custom.
        String apsMessage = "\"APNS\":\"{\\\"aps\\\":{\\\"alert\\\":\\\"" + escapedPlainMessage + "\\\"},\\\"custom\\\":{" + gcmModel + "}}\",";
        String sandboxMessage = "\"APNS_SANDBOX\":\"{\\\"aps\\\":{\\\"alert\\\":\\\"" + escapedPlainMessage + "\\\"},\\\"custom\\\":{" + gcmModel + "}}\"}";

        // The three pieces together form one JSON object whose closing brace comes from the
        // sandbox part.
        String messageStructure = defaultMessage + apsMessage + sandboxMessage;

        PublishRequest publishRequest = new PublishRequest();
        publishRequest.setMessage(messageStructure);
        publishRequest.setTopicArn(chatTopicArn);
        // Makes SNS read the message as per-platform JSON instead of sending it as literal text.
        publishRequest.setMessageStructure("json");
        amazonSNSClient.publish(publishRequest);

        return true;
    }

    // Values sit in a JSON string that is itself embedded in a JSON string, so they are escaped twice.
    private static String escapeNested(String value) {
        // String.valueOf turns a null into the text null; a quote passes through both rounds,
        // first becoming \" and then \\\", which decodes back to " after both JSON layers are
        // read.
        return escapeJson(escapeJson(String.valueOf(value)));
    }

    private static String escapeJson(String value) {
        StringBuilder out = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        return out.toString();
    }
}
