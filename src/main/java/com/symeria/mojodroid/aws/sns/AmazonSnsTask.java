/*
 * Registers the device's Firebase messaging token with an Amazon SNS platform application and
 * keeps the resulting endpoint ARN in FcmPreferenceHelper. exec first runs resetSnsConfig. For the
 * covered stored app versions, that method unsubscribes four stored topic subscriptions, deletes
 * the stored endpoint and clears those preferences. refreshEndpointArn then creates an endpoint
 * when none is stored, reads its attributes back, and rewrites Token and Enabled when they differ
 * from the current token or the endpoint is not enabled. createEndpoint writes each new ARN to
 * preferences, and the final ARN is read back from there into endpointArn.
 */
package com.symeria.mojodroid.aws.sns;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.athena.utils.DeviceUtil;
import com.symeria.athena.utils.LogUtils;
import com.symeria.mojocorelib.util.UpdatesPreferenceHelper;
import com.symeria.mojodroid.R;
import com.symeria.mojodroid.aws.AmazonTask;
import com.symeria.mojodroid.fcm.FcmPreferenceHelper;
import com.symeria.mojodroid.fcm.FirebaseMessagingUtil;
import com.symeria.wp_api_v2_client_android.util.WordpressPreferenceHelper;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.DeleteEndpointRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesResult;
import com.amazonaws.services.sns.model.InvalidParameterException;
import com.amazonaws.services.sns.model.NotFoundException;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AmazonSnsTask extends AmazonTask<Boolean> {
	/**
	 * Last app version recorded by UpdatesPreferenceHelper, read once at construction;
	 * resetSnsConfig uses it to decide whether to wipe the old SNS setup.
	 */
	private int lastAppVersion;

	public AmazonSnsTask(Context context, BaseTaskCallback<Boolean> callback) {
		super(context, callback);
		lastAppVersion = UpdatesPreferenceHelper.getInstance(context).getLastAppVersion();
	}

	@Override
	protected Boolean exec() throws Exception {
		// The reset must run before the refresh: it clears the stored endpoint ARN, so the refresh
		// works from a cleared ARN rather than one it just deleted.
		resetSnsConfig(getAmazonSnsClient());
		endpointArn = refreshEndpointArn(getAmazonSnsClient());
		return true;
	}

	/**
	 * Endpoint ARN from the last exec run, as read back from preferences.
	 */
	String endpointArn;

	private String refreshEndpointArn(AmazonSNSClient client) {
		boolean updateNeeded = false;
		String storedEndpointArn = getStoredEndpointArn();
		String googleCloudMessagingToken = FirebaseMessagingUtil.getToken();
		// No stored ARN means this device has no endpoint yet; createEndpoint both creates it and
		// stores its ARN.
		boolean createNeeded = (storedEndpointArn == null);

		if (createNeeded) {
			storedEndpointArn = createEndpoint(client, googleCloudMessagingToken);
			// Reset so the later createNeeded check fires only when the lookup below reports the
			// endpoint missing.
			createNeeded = false;
		}

		LogUtils.d("==== AWS SNS : Retrieving platform endpoint data...");

		// Look up the endpoint and make sure the data in it is current, even if
		// it was just created
		try {
			GetEndpointAttributesResult endpointAttributesResult = client
					.getEndpointAttributes(new GetEndpointAttributesRequest().withEndpointArn(storedEndpointArn));

			// An update is scheduled below when the endpoint's stored token differs from the
			// current Firebase token, or when Enabled is anything other than "true" (compared
			// ignoring case).
			if (!endpointAttributesResult.getAttributes().get("Token").equals(googleCloudMessagingToken) ||
					!endpointAttributesResult.getAttributes().get("Enabled")
							.equalsIgnoreCase("true")) {
				updateNeeded = true;
			}
		} catch (NotFoundException nfe) {
			// We had a stored endpoint ARN, but AWS could not find that
			// endpoint.
			// Recreate the endpoint.
			createNeeded = true;
		}

		if (createNeeded) {
			// updateNeeded stays false on this path, so the update below does not run against the
			// missing endpoint.
			createEndpoint(client, googleCloudMessagingToken);
		}

		LogUtils.d("==== AWS SNS : updateNeeded = " + updateNeeded);

		if (updateNeeded) {
			LogUtils.d("==== AWS SNS : Updating platform endpoint " + storedEndpointArn);
			// The token changed or the endpoint was disabled, so update it.
			Map<String, String> attribsMap = new HashMap<String, String>();
			// Both attributes are written together so a new token also re-enables an endpoint that
			// was disabled.
			attribsMap.put("Token", googleCloudMessagingToken);
			attribsMap.put("Enabled", "true");
			client.setEndpointAttributes(new SetEndpointAttributesRequest().withEndpointArn(storedEndpointArn)
					.withAttributes(attribsMap));
		}

		// Read from preferences rather than returning storedEndpointArn, so an ARN saved by either
		// createEndpoint call is the one returned.
		return getStoredEndpointArn();
	}

	/**
	 * Creates an SNS platform endpoint for the token under the app's configured platform
	 * application and stores its ARN. If SNS rejects the call because an endpoint with the same
	 * token already exists, the ARN quoted in the error message is reused. Any other
	 * invalid-parameter error is rethrown and nothing is stored.
	 */
	private String createEndpoint(AmazonSNSClient client, String gcmToken) {
		String applicationArn = context.getString(R.string.aws_sns_platform_arn);
		String arn;
		try {
			LogUtils.d("==== AWS SNS : Creating platform endpoint with token " + gcmToken);
			// Attached to the endpoint as custom user data; for example, username u1, user id 7,
			// package p and version code 12 give "username=u1; userId=7; appVersion=p:12".
			String customUserData = "username=" + WordpressPreferenceHelper.with(context).getWordPressUsername() +
					"; userId=" + WordpressPreferenceHelper.with(context).getWordPressUserId() + "; appVersion=" + context
					.getPackageName() + ":" + DeviceUtil.getAppVersionCode(context);
			CreatePlatformEndpointRequest cpeReq = new CreatePlatformEndpointRequest()
					.withPlatformApplicationArn(applicationArn).withToken(gcmToken).withCustomUserData(customUserData);
			CreatePlatformEndpointResult cpeRes = client.createPlatformEndpoint(cpeReq);
			arn = cpeRes.getEndpointArn();
		} catch (InvalidParameterException ipe) {
			String message = ipe.getErrorMessage();
			LogUtils.d("==== AWS SNS : Exception message: " + message);
			// The whole message must match; group 1 takes the text after "Endpoint " up to the
			// next space, and it must start with arn:aws:sns.
			Pattern p = Pattern
					.compile(".*Endpoint (arn:aws:sns[^ ]+) already exists " + "with the same token.*");
			Matcher m = p.matcher(message);

			if (m.matches()) {
				// The platform endpoint already exists for this token,
				// so reuse its ARN.
				arn = m.group(1);
			} else {
				// Rethrow the exception, the input is messed up
				throw ipe;
			}
		}

		// Save the Arn
		storeEndpointArn(arn);
		return arn;
	}

	private String getStoredEndpointArn() {
		return FcmPreferenceHelper.getInstance(context).getEndpointArn();
	}

	private void storeEndpointArn(String endPointArn) {
		LogUtils.d("==== AWS SNS : storing endpointArn = " + endPointArn);
		FcmPreferenceHelper.getInstance(context).setEndpointArn(endPointArn);
	}

	/**
	 * Runs only when the stored last app version is neither -1 nor above 2130099. Each of the four
	 * topic subscriptions is unsubscribed if its stored ARN is non-empty. Its preference is
	 * cleared whether or not the unsubscribe succeeded, so one failure does not stop the rest. The
	 * stored endpoint is then deleted and its preference cleared the same way.
	 */
	private void resetSnsConfig(AmazonSNSClient client) {
		if (lastAppVersion == -1 || lastAppVersion > 2130099) {
			return;
		}

		LogUtils.v("==== AWS SNS : Resetting all SNS configs");

		try {
			String subArnNew = FcmPreferenceHelper.getInstance(context).getSubscriptionArnTopicNew();

			if (!TextUtils.isEmpty(subArnNew)) {
				client.unsubscribe(subArnNew);
				LogUtils.v("==== AWS SNS : Unsubscribed NEW topic : " + subArnNew);
			}
		} catch (Exception e) {
			LogUtils.w("==== AWS SNS : Unable to unsub", e);
		}

		FcmPreferenceHelper.getInstance(context).setSubscriptionArnTopicNew(null);

		try {
			String subArnUpdated = FcmPreferenceHelper.getInstance(context).getSubscriptionArnTopicUpdated();

			if (!TextUtils.isEmpty(subArnUpdated)) {
				client.unsubscribe(subArnUpdated);
				LogUtils.v("==== AWS SNS : Unsubscribed UPDATED topic : " + subArnUpdated);
			}
		} catch (Exception e) {
			LogUtils.w("==== AWS SNS : Unable to unsub", e);
		}

		FcmPreferenceHelper.getInstance(context).setSubscriptionArnTopicUpdated(null);

		try {
			String subArnChat = FcmPreferenceHelper.getInstance(context).getSubscriptionArnTopicChat();

			if (!TextUtils.isEmpty(subArnChat)) {
				client.unsubscribe(subArnChat);
				LogUtils.v("==== AWS SNS : Unsubscribed CHAT topic : " + subArnChat);
			}
		} catch (Exception e) {
			LogUtils.w("==== AWS SNS : Unable to unsub", e);
		}

		FcmPreferenceHelper.getInstance(context).setSubscriptionArnTopicChat(null);

		try {
			String subArnComment = FcmPreferenceHelper.getInstance(context).getSubscriptionArnTopicComment();

			if (!TextUtils.isEmpty(subArnComment)) {
				client.unsubscribe(subArnComment);
				LogUtils.v("==== AWS SNS : Unsubscribed COMMENT topic : " + subArnComment);
			}
		} catch (Exception e) {
			LogUtils.w("==== AWS SNS : Unable to unsub", e);
		}

		FcmPreferenceHelper.getInstance(context).setSubscriptionArnTopicComment(null);

		DeleteEndpointRequest deleteEndpointRequest = new DeleteEndpointRequest();
		// Uses the stored ARN as it is, with no empty check; a failed delete is only logged, and
		// the ARN is cleared regardless.
		deleteEndpointRequest.setEndpointArn(FcmPreferenceHelper.getInstance(context).getEndpointArn());

		try {
			LogUtils.v("==== AWS SNS : Deleting applicationArn : " + deleteEndpointRequest.getEndpointArn());
			client.deleteEndpoint(deleteEndpointRequest);
		} catch (Exception e) {
			LogUtils.w("==== AWS SNS : Unable to delete endpointArn");
		}

		FcmPreferenceHelper.getInstance(context).setEndpointArn(null);
		LogUtils.v("==== AWS SNS : SNS config removed");
	}

	/**
	 * Writes synchronously with commit, so the value is on disk when this returns; commit's
	 * boolean result is ignored.
	 */
	void setPrefBoolean(String key, boolean value) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * Lets callers tell a missing key from one stored as false, since getPrefBoolean returns false
	 * for both.
	 */
	boolean hasPref(String key) {
		return getPrefs().contains(key);
	}

	boolean getPrefBoolean(String key) {
		return getPrefs().getBoolean(key, false);
	}

	/**
	 * Opens, in private mode, the file named after the package plus "_preferences", the same name
	 * Android uses for an app's default shared preferences.
	 */
	private SharedPreferences getPrefs() {
		final String PREFERENCE_FILE_KEY = context.getPackageName() + "_preferences";
		return context.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
	}
}
