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
 * Same flow as the CHAT task, for the COMMENT topic. An unset preference subscribes, true checks
 * the stored ARN against config, and false (opted out) sends nothing to SNS.
 */
public class AmazonSnsCommentTopicTask extends AmazonSnsTask {

    public AmazonSnsCommentTopicTask(Context context, BaseTaskCallback<Boolean> taskCallback) {
        super(context, taskCallback);
    }

    @Override
    protected Boolean exec() throws Exception {
        super.exec();

        AmazonSNSClient client = getAmazonSnsClient();

        // Register to topic COMMENT
        String commentKey = context.getString(R.string.pref_key_subscribe_topic_comment);
        // The preference is set only after subscribe succeeds, so an exception leaves it unset and
        // the subscribe is retried on a later run.
        if (!hasPref(commentKey)) {
            SubscribeResult subResultComment = client.subscribe(context.getString(R.string.aws_sns_topic_comments),
                    "application", endpointArn);

            // Store COMMENT topic ARN subscription
            FcmPreferenceHelper.getInstance(context).setSubscriptionArnTopicComment(subResultComment.getSubscriptionArn());

            // Set COMMENT subscribed in prefs
            setPrefBoolean(context.getString(R.string.pref_key_subscribe_topic_comment), true);
            LogUtils.v("==== AWS SNS : subscribed to topic COMMENT : " + subResultComment.getSubscriptionArn());
        } else if (getPrefBoolean(commentKey)) {
            // Already subscribed; check that the stored subscription matches the current config
            String subscribedTopicArn = FcmPreferenceHelper.getInstance(context).getSubscriptionArnTopicComment();
            String configTopicArn = context.getString(R.string.aws_sns_topic_comments);
            // Subscription ARNs begin with their topic ARN plus ":" and an id, so a prefix match
            // means no change. An empty stored ARN is left alone.
            if (!TextUtils.isEmpty(subscribedTopicArn) && !subscribedTopicArn.startsWith(configTopicArn)) {
                // Stored subscription belongs to another topic: unsubscribe from it and subscribe to the configured one
                LogUtils.v("==== AWS SNS : Subscribed COMMENT topic ARN does not match one in config; resetting...");
                // An unsubscribe failure is logged and ignored, so a stale or already removed
                // subscription does not block the new one.
                try {
                    // Remove the subscription for this ARN, if it doesn't exist, then it's fine
                    LogUtils.v("==== AWS SNS : unSubscribe from COMMENT topic : " + subscribedTopicArn);
                    client.unsubscribe(subscribedTopicArn);
                } catch (Exception ignore) {
                    LogUtils.v("==== AWS SNS : Unable to unsubscribe to existing topic : " + subscribedTopicArn);
                }
                // This call is not caught; if it throws, exec fails and the previous ARN remains
                // stored.
                SubscribeResult subResultUpdated = client.subscribe(configTopicArn, "application", endpointArn);
                // Store Comment topic ARN subscription
                FcmPreferenceHelper.getInstance(context).setSubscriptionArnTopicComment(subResultUpdated.getSubscriptionArn());
                // Set COMMENT subscribed in prefs
                setPrefBoolean(context.getString(R.string.pref_key_subscribe_topic_comment), true);
                LogUtils.v("==== AWS SNS : subscribed to COMMENT topic : " + subResultUpdated.getSubscriptionArn());
            }
        }
        return true;
    }
}
