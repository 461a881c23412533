package com.symeria.mojodroid.aws.sns;

import android.content.Context;
import android.text.TextUtils;

import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.athena.utils.LogUtils;
import com.symeria.mojodroid.R;
import com.symeria.mojodroid.fcm.FcmPreferenceHelper;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.SubscribeResult;

/**
 * Keeps this device's endpoint subscribed to the configured CHAT topic, driven by the chat
 * preference: unset means first run, true means keep in step with config, and false means the user
 * opted out, so no SNS call is made.
 */
public class AmazonSnsChatTopicTask extends AmazonSnsTask {

    public AmazonSnsChatTopicTask(Context context, BaseTaskCallback<Boolean> taskCallback) {
        super(context, taskCallback);
    }

    @Override
    protected Boolean exec() throws Exception {
        super.exec();

        AmazonSNSClient client = getAmazonSnsClient();

        // Register to topic CHAT
        String chatKey = context.getString(R.string.pref_key_subscribe_topic_chat);
        // The preference is written only after subscribe returns, so a failed call leaves it unset
        // and the next run tries again.
        if (!hasPref(chatKey)) {
            SubscribeResult subResultChat = client.subscribe(context.getString(R.string.aws_sns_topic_chat),
                    "application", endpointArn);

            // Store CHAT topic ARN subscription
            FcmPreferenceHelper.getInstance(context).setSubscriptionArnTopicChat(subResultChat.getSubscriptionArn());

            // Set CHAT subscribed in prefs
            setPrefBoolean(context.getString(R.string.pref_key_subscribe_topic_chat), true);
            LogUtils.v("==== AWS SNS : subscribed to topic CHAT : " + subResultChat.getSubscriptionArn());
        } else if (getPrefBoolean(chatKey)) {
            // Already subscribed; check that the stored subscription matches the current config
            String subscribedTopicArn = FcmPreferenceHelper.getInstance(context).getSubscriptionArnTopicChat();
            String configTopicArn = context.getString(R.string.aws_sns_topic_chat);
            // A subscription ARN is its topic ARN followed by ":" and an id, so a prefix match
            // means it is still on the configured topic. An empty stored ARN skips the reset.
            if (!TextUtils.isEmpty(subscribedTopicArn) && !subscribedTopicArn.startsWith(configTopicArn)) {
                // Stored subscription belongs to another topic: unsubscribe from it and subscribe to the configured one
                LogUtils.v("==== AWS SNS : Subscribed CHAT topic ARN does not match one in config; resetting...");
                // A failed unsubscribe is only logged; the new subscription goes ahead regardless.
                try {
                    // Remove the subscription for this ARN, if it doesn't exist, then it's fine
                    LogUtils.v("==== AWS SNS : unSubscribe from CHAT topic : " + subscribedTopicArn);
                    client.unsubscribe(subscribedTopicArn);
                } catch (Exception ignore) {
                    LogUtils.v("==== AWS SNS : Unable to unsubscribe to existing topic : " + subscribedTopicArn);
                }
                // Nothing catches this call, so a failure propagates out of exec and the old
                // stored ARN stays in place.
                SubscribeResult subResultUpdated = client.subscribe(configTopicArn, "application", endpointArn);
                // Store CHAT topic ARN subscription
                FcmPreferenceHelper.getInstance(context).setSubscriptionArnTopicChat(subResultUpdated.getSubscriptionArn());
                // Set CHAT subscribed in prefs
                setPrefBoolean(context.getString(R.string.pref_key_subscribe_topic_chat), true);
                LogUtils.v("==== AWS SNS : subscribed to CHAT topic : " + subResultUpdated.getSubscriptionArn());
            }
        }
        return true;
    }
}
