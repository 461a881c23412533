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
 * Same flow as the CHAT task, for the LOCATION topic. An unset preference subscribes, true checks
 * the stored ARN against config, and false (opted out) makes no SNS call.
 */
public class AmazonSnsLocationTopicTask extends AmazonSnsTask {

    public AmazonSnsLocationTopicTask(Context context, BaseTaskCallback<Boolean> taskCallback) {
        super(context, taskCallback);
    }

    @Override
    protected Boolean exec() throws Exception {
        super.exec();

        AmazonSNSClient client = getAmazonSnsClient();

        // Register to topic LOCATION
        String locationKey = context.getString(R.string.pref_key_subscribe_topic_location);
        // The preference is written only after subscribe returns, so if the call throws, the next
        // run subscribes again.
        if (!hasPref(locationKey)) {
            SubscribeResult subResultLocation = client.subscribe(context.getString(R.string.aws_sns_topic_location),
                    "application", endpointArn);

            // Store LOCATION topic ARN subscription
            FcmPreferenceHelper.getInstance(context).setSubscriptionArnTopicLocation(subResultLocation.getSubscriptionArn());

            // Set LOCATION subscribed in prefs
            setPrefBoolean(context.getString(R.string.pref_key_subscribe_topic_location), true);
            LogUtils.v("==== AWS SNS : subscribed to topic LOCATION : " + subResultLocation.getSubscriptionArn());
        } else if (getPrefBoolean(locationKey)) {
            // Already subscribed; check that the stored subscription matches the current config
            String subscribedTopicArn = FcmPreferenceHelper.getInstance(context).getSubscriptionArnTopicLocation();
            String configTopicArn = context.getString(R.string.aws_sns_topic_location);
            // A subscription ARN starts with its topic ARN followed by ":" and an id, so a prefix
            // match means it is still current. An empty stored ARN skips the reset.
            if (!TextUtils.isEmpty(subscribedTopicArn) && !subscribedTopicArn.startsWith(configTopicArn)) {
                // Stored subscription belongs to another topic: unsubscribe from it and subscribe to the configured one
                LogUtils.v("==== AWS SNS : Subscribed LOCATION topic ARN does not match one in config; resetting...");
                // Unsubscribe errors are logged and swallowed so that the resubscribe below still
                // runs.
                try {
                    // Remove the subscription for this ARN, if it doesn't exist, then it's fine
                    LogUtils.v("==== AWS SNS : unSubscribe from LOCATION topic : " + subscribedTopicArn);
                    client.unsubscribe(subscribedTopicArn);
                } catch (Exception ignore) {
                    LogUtils.v("==== AWS SNS : Unable to unsubscribe to existing topic : " + subscribedTopicArn);
                }
                // Any exception here leaves exec and keeps the previous ARN in preferences.
                SubscribeResult subResultUpdated = client.subscribe(configTopicArn, "application", endpointArn);
                // Store LOCATION topic ARN subscription
                FcmPreferenceHelper.getInstance(context).setSubscriptionArnTopicLocation(subResultUpdated.getSubscriptionArn());
                // Set LOCATION subscribed in prefs
                setPrefBoolean(context.getString(R.string.pref_key_subscribe_topic_location), true);
                LogUtils.v("==== AWS SNS : subscribed to LOCATION topic : " + subResultUpdated.getSubscriptionArn());
            }
        }
        return true;
    }
}
