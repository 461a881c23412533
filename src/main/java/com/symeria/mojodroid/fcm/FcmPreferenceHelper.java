package com.symeria.mojodroid.fcm;

import android.content.Context;
import android.text.TextUtils;

import com.symeria.athena.preferences.BasePreferenceHelper;

/**
 * The SNS endpoint ARN and the ARN of each topic subscription. Setting null clears a value, which
 * then reads back as null.
 */
public class FcmPreferenceHelper extends BasePreferenceHelper {

  private static final String PREF_ENDPOINT_ARN = "endpoint.arn";
  private static final String PREF_TOPIC_NEW = "subscription.arn.new";
  private static final String PREF_TOPIC_UPDATED = "subscription.arn.updated";
  private static final String PREF_TOPIC_CHAT = "subscription.arn.chat";
  private static final String PREF_TOPIC_COMMENT = "subscription.arn.comment";
  private static final String PREF_TOPIC_LOCATION = "subscription.arn.location";

  private Context appContext;

  public static FcmPreferenceHelper getInstance(Context context) {
    return new FcmPreferenceHelper(context);
  }

  private FcmPreferenceHelper(Context context) {
    appContext = context;
  }

  @Override
  protected String getAppPreferenceName() {
    return "fcm.prefs";
  }

  public String getEndpointArn() {
    return getStringPref(appContext, PREF_ENDPOINT_ARN);
  }

  public void setEndpointArn(String arn) {
    putStringPref(appContext, PREF_ENDPOINT_ARN, arn);
  }

  public String getSubscriptionArnTopicNew() {
    return getStringPref(appContext, PREF_TOPIC_NEW);
  }

  public void setSubscriptionArnTopicNew(String arn) {
    putStringPref(appContext, PREF_TOPIC_NEW, arn);
  }

  public boolean hasSubscriptionArnTopicNew() {
    return !TextUtils.isEmpty(getSubscriptionArnTopicNew());
  }

  public String getSubscriptionArnTopicUpdated() {
    return getStringPref(appContext, PREF_TOPIC_UPDATED);
  }

  public void setSubscriptionArnTopicUpdated(String arn) {
    putStringPref(appContext, PREF_TOPIC_UPDATED, arn);
  }

  public boolean hasSubscriptionArnTopicUpdated() {
    return !TextUtils.isEmpty(getSubscriptionArnTopicUpdated());
  }

  public String getSubscriptionArnTopicChat() {
    return getStringPref(appContext, PREF_TOPIC_CHAT);
  }

  public void setSubscriptionArnTopicChat(String arn) {
    putStringPref(appContext, PREF_TOPIC_CHAT, arn);
  }

  public boolean hasSubscriptionArnTopicChat() {
    return !TextUtils.isEmpty(getSubscriptionArnTopicChat());
  }

  public String getSubscriptionArnTopicComment() {
    return getStringPref(appContext, PREF_TOPIC_COMMENT);
  }

  public void setSubscriptionArnTopicComment(String arn) {
    putStringPref(appContext, PREF_TOPIC_COMMENT, arn);
  }

  public boolean hasSubscriptionArnTopicComment() {
    return !TextUtils.isEmpty(getSubscriptionArnTopicComment());
  }

  public String getSubscriptionArnTopicLocation() {
    return getStringPref(appContext, PREF_TOPIC_LOCATION);
  }

  public void setSubscriptionArnTopicLocation(String arn) {
    putStringPref(appContext, PREF_TOPIC_LOCATION, arn);
  }

  public boolean hasSubscriptionArnTopicLocation() {
    return !TextUtils.isEmpty(getSubscriptionArnTopicLocation());
  }
}
