/*
 * Subscribes or unsubscribes the app's SNS endpoint to topics whose ARNs come from string
 * resources, and keeps the resulting subscription ARNs in FcmPreferenceHelper. The static
 * factories choose a topic index and a direction. exec runs the base setup, returns false when
 * endpointArn is empty, and otherwise dispatches to one or all five per-topic methods. Each
 * per-topic method either subscribes and stores the returned subscription ARN, or unsubscribes
 * with the stored ARN and then clears it. Client calls run directly inside exec, so any exception
 * they throw leaves exec.
 */
package com.symeria.mojodroid.aws.sns;

import android.content.Context;
import android.text.TextUtils;

import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.athena.utils.LogUtils;
import com.symeria.mojodroid.R;
import com.symeria.mojodroid.fcm.FcmPreferenceHelper;
import com.amazonaws.services.sns.model.SubscribeResult;

/**
 * Register / Subscribe to the relevant SNS topics (POST NEW, POST UPDATED, COMMENT, etc)
 * Topic ARN's are specified in resources...
 */
public class AmazonSnsRegisterTask extends AmazonSnsTask {
    /**
     * Index 0 selects all five topics with subscribe fixed to true, so initial setup only adds
     * subscriptions and never removes them.
     */
    public static AmazonSnsRegisterTask taskForInitialSetup(Context context, BaseTaskCallback<Boolean> taskCallback) {
        return new AmazonSnsRegisterTask(context, 0, true, taskCallback);
    }

    /**
     * The per-topic factories map to switch cases 1 to 5 in exec; the subscribe flag chooses
     * between adding a subscription and removing the stored one.
     */
    public static AmazonSnsRegisterTask taskForTopicNew(Context context, boolean subscribe, BaseTaskCallback<Boolean> taskCallback) {
        return new AmazonSnsRegisterTask(context, 1, subscribe, taskCallback);
    }

    public static AmazonSnsRegisterTask taskForTopicUpdated(Context context, boolean subscribe, BaseTaskCallback<Boolean> taskCallback) {
        return new AmazonSnsRegisterTask(context, 2, subscribe, taskCallback);
    }

    public static AmazonSnsRegisterTask taskForTopicChat(Context context, boolean subscribe, BaseTaskCallback<Boolean> taskCallback) {
        return new AmazonSnsRegisterTask(context, 3, subscribe, taskCallback);
    }

    public static AmazonSnsRegisterTask taskForTopicComment(Context context, boolean subscribe, BaseTaskCallback<Boolean> taskCallback) {
        return new AmazonSnsRegisterTask(context, 4, subscribe, taskCallback);
    }

    public static AmazonSnsRegisterTask taskForTopicLocation(Context context, boolean subscribe, BaseTaskCallback<Boolean> taskCallback) {
        return new AmazonSnsRegisterTask(context, 5, subscribe, taskCallback);
    }

    private int topicIndex;
    private boolean subscribe;

    /**
     * The constructor is private, so topicIndex is only ever set by the factories and stays within
     * 0 to 5.
     */
    private AmazonSnsRegisterTask(Context context, int topicIndex, boolean subscribe, BaseTaskCallback<Boolean> taskCallback) {
        super(context, taskCallback);
        this.topicIndex = topicIndex;
        this.subscribe = subscribe;
    }

    @Override
    protected Boolean exec() throws Exception {
        // The base setup runs before endpointArn is read below.
        super.exec();

        // Without an endpoint ARN nothing is subscribed or unsubscribed, whatever the subscribe
        // flag, and no stored subscription ARN is changed.
        if (TextUtils.isEmpty(endpointArn)) {
            LogUtils.v("==== AWS SNS : Application endpoint ARN is empty; not subscribing");
            return false;
        } else {
            switch (topicIndex) {
                // Topics run in the order New, Updated, Chat, Comment, Location. An exception from
                // one stops the rest, and the subscriptions made before it stay stored.
                case 0:
                    registerTopicNew();
                    registerTopicUpdated();
                    registerTopicChat();
                    registerTopicComment();
                    registerTopicLocation();
                    break;
                case 1:
                    registerTopicNew();
                    break;
                case 2:
                    registerTopicUpdated();
                    break;
                case 3:
                    registerTopicChat();
                    break;
                case 4:
                    registerTopicComment();
                    break;
                case 5:
                    registerTopicLocation();
                    break;
                default:
                    break;
            }
            // True means the dispatch ran, even when a topic was skipped for an empty ARN.
            return true;
        }
    }

    /**
     * Subscribe / Unsubscribe the application's ENDPOINT to the AWS SNS topics for this application.
     */
    private void registerTopicNew() {
        if (subscribe) {
            String topicArn = getNewTopicArn();
            // An empty resource string skips this topic with a warning and leaves its stored
            // subscription ARN unchanged.
            if (TextUtils.isEmpty(topicArn)) {
                LogUtils.w("Topic ARN is empty for POST NEW; skipping register");
            } else {
                SubscribeResult subscribeResult = subscribeEndpoint(endpointArn, topicArn);
                // Store topic ARN subscription
                FcmPreferenceHelper.getInstance(context).setSubscriptionArnTopicNew(subscribeResult.getSubscriptionArn());
            }
        } else {
            // The stored value is cleared only after unsubscribe returns. If the client call
            // throws, the old subscription ARN stays stored, so a later unsubscribe task can retry
            // with it.
            unsubscribeEndpoint(FcmPreferenceHelper.getInstance(context).getSubscriptionArnTopicNew());
            FcmPreferenceHelper.getInstance(context).setSubscriptionArnTopicNew(null);
        }
    }

    private void registerTopicUpdated() {
        // Same flow as registerTopicNew, using the UPDATED topic resource and its preference slot.
        if (subscribe) {
            String topicArn = getUpdatedTopicArn();
            if (TextUtils.isEmpty(topicArn)) {
                LogUtils.w("Topic ARN is empty for POST UPDATED; skipping register");
            } else {
                SubscribeResult subscribeResult = subscribeEndpoint(endpointArn, topicArn);
                // Store topic ARN subscription
                FcmPreferenceHelper.getInstance(context).setSubscriptionArnTopicUpdated(subscribeResult.getSubscriptionArn());
            }
        } else {
            unsubscribeEndpoint(FcmPreferenceHelper.getInstance(context).getSubscriptionArnTopicUpdated());
            FcmPreferenceHelper.getInstance(context).setSubscriptionArnTopicUpdated(null);
        }
    }

    private void registerTopicChat() {
        // Same flow for CHAT. Each subscribe overwrites the stored CHAT subscription ARN without
        // unsubscribing the previous one first.
        if (subscribe) {
            String topicArn = getChatTopicArn();
            if (TextUtils.isEmpty(topicArn)) {
                LogUtils.w("Topic ARN is empty for CHAT; skipping register");
            } else {
                SubscribeResult subscribeResult = subscribeEndpoint(endpointArn, topicArn);
                // Store topic ARN subscription
                FcmPreferenceHelper.getInstance(context).setSubscriptionArnTopicChat(subscribeResult.getSubscriptionArn());
            }
        } else {
            unsubscribeEndpoint(FcmPreferenceHelper.getInstance(context).getSubscriptionArnTopicChat());
            FcmPreferenceHelper.getInstance(context).setSubscriptionArnTopicChat(null);
        }
    }

    private void registerTopicComment() {
        // Same flow for COMMENT, whose topic resource name is the plural aws_sns_topic_comments.
        if (subscribe) {
            String topicArn = getCommentTopicArn();
            if (TextUtils.isEmpty(topicArn)) {
                LogUtils.w("Topic ARN is empty for COMMENT; skipping register");
            } else {
                SubscribeResult subscribeResult = subscribeEndpoint(endpointArn, topicArn);
                // Store topic ARN subscription
                FcmPreferenceHelper.getInstance(context).setSubscriptionArnTopicComment(subscribeResult.getSubscriptionArn());
            }
        } else {
            unsubscribeEndpoint(FcmPreferenceHelper.getInstance(context).getSubscriptionArnTopicComment());
            FcmPreferenceHelper.getInstance(context).setSubscriptionArnTopicComment(null);
        }
    }

    private void registerTopicLocation() {
        // Same flow for LOCATION. With subscribe false, the stored ARN is passed to unsubscribe as
        // is, even when nothing was stored.
        if (subscribe) {
            String topicArn = getLocationTopicArn();
            if (TextUtils.isEmpty(topicArn)) {
                LogUtils.w("Topic ARN is empty for LOCATION; skipping register");
            } else {
                SubscribeResult subscribeResult = subscribeEndpoint(endpointArn, topicArn);
                // Store topic ARN subscription
                FcmPreferenceHelper.getInstance(context).setSubscriptionArnTopicLocation(subscribeResult.getSubscriptionArn());
            }
        } else {
            unsubscribeEndpoint(FcmPreferenceHelper.getInstance(context).getSubscriptionArnTopicLocation());
            FcmPreferenceHelper.getInstance(context).setSubscriptionArnTopicLocation(null);
        }
    }

    /**
     * Subscribe endpoint to provided topic ARN.
     */
    private SubscribeResult subscribeEndpoint(String endpointArn, String topicArn) {
        // Parameter order here is endpoint then topic, while the client call takes topic, protocol
        // "application", then endpoint. Swapping them at a call site would pass the wrong ARN to
        // SNS.
        SubscribeResult subscribeResult = getAmazonSnsClient().subscribe(topicArn, "application", endpointArn);
        LogUtils.v("==== AWS SNS : subscribeResult = " + subscribeResult.toString());
        return subscribeResult;
    }

    /**
     * Remove the subscription with the provided subscription ARN.
     */
    private void unsubscribeEndpoint(String subscriptionArn) {
        // The argument is a subscription ARN as returned by subscribe, not a topic ARN.
        getAmazonSnsClient().unsubscribe(subscriptionArn);
        LogUtils.v("==== AWS SNS : unsubscribe = " + subscriptionArn);
    }

    /**
     * Topic ARN getters read the resources on every call, so a changed resource applies at the
     * next subscribe. Subscription ARNs that are already stored are not revised by this class.
     */
    private String getNewTopicArn() {
        return context.getString(R.string.aws_sns_topic_new);
    }

    private String getUpdatedTopicArn() {
        return context.getString(R.string.aws_sns_topic_updated);
    }

    private String getChatTopicArn() {
        return context.getString(R.string.aws_sns_topic_chat);
    }

    private String getCommentTopicArn() {
        return context.getString(R.string.aws_sns_topic_comments);
    }

    private String getLocationTopicArn() {
        return context.getString(R.string.aws_sns_topic_location);
    }
}
