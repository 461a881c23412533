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
 * Registers to Amazon SNS topic Post New and Post Updated.
 */
public class AmazonSnsPostTopicTask extends AmazonSnsTask {

    public AmazonSnsPostTopicTask(Context context, BaseTaskCallback<Boolean> taskCallback) {
        super(context, taskCallback);
    }

    /**
     * NEW and UPDATED are handled in turn, each with its own preference and stored ARN. Nothing is
     * caught around the subscribe calls, so a failure on NEW also skips UPDATED for this run.
     */
    @Override
    protected Boolean exec() throws Exception {
        AmazonSNSClient client = getAmazonSnsClient();

        // Register to topic NEW
        String newKey = context.getString(R.string.pref_key_subscribe_topic_new);
        if (!hasPref(newKey)) {
            String topicNew = context.getString(R.string.aws_sns_topic_new);
            // An empty configured ARN logs a warning and leaves the preference unset. Each run
            // then checks again until a topic ARN is configured.
            if (TextUtils.isEmpty(topicNew)) {
                LogUtils.w("==== AWS SNS : NEW topic arn is null");
            } else {
                SubscribeResult subResultNew = client.subscribe(topicNew, "application", endpointArn);
                // Store topic ARN subscription
                FcmPreferenceHelper.getInstance(context).setSubscriptionArnTopicNew(subResultNew.getSubscriptionArn());
                // Set subscribed in prefs
                setPrefBoolean(context.getString(R.string.pref_key_subscribe_topic_new), true);
                LogUtils.v("==== AWS SNS : subscribed to NEW topic : " + subResultNew.getSubscriptionArn());
            }
        } else if (getPrefBoolean(newKey)) {
            // Already subscribed; check that the stored subscription matches the current config
            String subscribedTopicArn = FcmPreferenceHelper.getInstance(context).getSubscriptionArnTopicNew();
            String configTopicArn = context.getString(R.string.aws_sns_topic_new);
            // A subscription ARN is the topic ARN plus ":" and an id, so a prefix match means
            // still on the configured topic. If the configured ARN is empty, startsWith("") is
            // always true and no reset happens.
            if (!TextUtils.isEmpty(subscribedTopicArn) && !subscribedTopicArn.startsWith(configTopicArn)) {
                // Stored subscription belongs to another topic: unsubscribe from it and subscribe to the configured one
                LogUtils.v("==== AWS SNS : Subscribed NEW topic ARN does not match one in config; resetting...");
                // A failed unsubscribe only logs; the configured topic is subscribed regardless.
                try {
                    // Remove the subscription for this ARN, if it doesn't exist, then it's fine
                    LogUtils.v("==== AWS SNS : unSubscribe from NEW topic : " + subscribedTopicArn);
                    client.unsubscribe(subscribedTopicArn);
                } catch (Exception ignore) {
                    LogUtils.v("==== AWS SNS : Unable to unsubscribe to existing topic : " + subscribedTopicArn);
                }
                // If this throws, exec fails, the old ARN stays stored, and UPDATED is not
                // processed.
                SubscribeResult subResultUpdated = client.subscribe(configTopicArn, "application", endpointArn);
                // Store NEW topic ARN subscription
                FcmPreferenceHelper.getInstance(context).setSubscriptionArnTopicNew(subResultUpdated.getSubscriptionArn());
                // Set NEW subscribed in prefs
                setPrefBoolean(context.getString(R.string.pref_key_subscribe_topic_new), true);
                LogUtils.v("==== AWS SNS : subscribed to NEW topic : " + subResultUpdated.getSubscriptionArn());
            }
        }

        // Register to topic UPDATED
        String updatedKey = context.getString(R.string.pref_key_subscribe_topic_updated);
        if (!hasPref(updatedKey)) {
            String topicUpdated = context.getString(R.string.aws_sns_topic_updated);
            // As with NEW, an empty ARN logs a warning and leaves the preference unset, so later
            // runs retry once a topic is configured.
            if (TextUtils.isEmpty(topicUpdated)) {
                LogUtils.w("==== AWS SNS : UPDATED topic arn is null");
            } else {
                SubscribeResult subResultUpdated = client.subscribe(topicUpdated, "application", endpointArn);
                // Store topic ARN subscription
                FcmPreferenceHelper.getInstance(context).setSubscriptionArnTopicUpdated(subResultUpdated.getSubscriptionArn());
                // Set subscribed in prefs
                setPrefBoolean(context.getString(R.string.pref_key_subscribe_topic_updated), true);
                LogUtils.v("==== AWS SNS : subscribed to UPDATED topic : " + subResultUpdated.getSubscriptionArn());
            }
        } else if (getPrefBoolean(updatedKey)) {
            // Already subscribed; check that the stored subscription matches the current config
            String subscribedTopicArn = FcmPreferenceHelper.getInstance(context).getSubscriptionArnTopicUpdated();
            String configTopicArn = context.getString(R.string.aws_sns_topic_updated);
            // Same prefix rule as NEW: a stored ARN starting with the configured topic ARN is
            // kept. An empty stored or configured ARN never triggers a reset.
            if (!TextUtils.isEmpty(subscribedTopicArn) && !subscribedTopicArn.startsWith(configTopicArn)) {
                // Stored subscription belongs to another topic: unsubscribe from it and subscribe to the configured one
                LogUtils.v("==== AWS SNS : Subscribed UPDATED topic ARN does not match one in config; resetting...");
                // Unsubscribe errors are ignored so a stale subscription cannot block the
                // resubscribe.
                try {
                    // Remove the subscription for this ARN, if it doesn't exist, then it's fine
                    LogUtils.v("==== AWS SNS : unSubscribe from UPDATED topic : " + subscribedTopicArn);
                    client.unsubscribe(subscribedTopicArn);
                } catch (Exception ignore) {
                    LogUtils.v("==== AWS SNS : Unable to unsubscribe to existing topic : " + subscribedTopicArn);
                }
                SubscribeResult subResultUpdated = client.subscribe(configTopicArn, "application", endpointArn);
                // Store UPDATED topic ARN subscription
                FcmPreferenceHelper.getInstance(context).setSubscriptionArnTopicUpdated(subResultUpdated.getSubscriptionArn());
                // Set UPDATED subscribed in prefs
                setPrefBoolean(context.getString(R.string.pref_key_subscribe_topic_updated), true);
                LogUtils.v("==== AWS SNS : subscribed to UPDATED topic : " + subResultUpdated.getSubscriptionArn());
            }
        }
        // Returns true whenever nothing threw, including when a topic was skipped for an empty ARN
        // or an opted-out preference.
        return true;
    }
}
