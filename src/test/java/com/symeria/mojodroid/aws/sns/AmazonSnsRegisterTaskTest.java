/*
 * Runs the SNS registration tasks against the SNS service the app is configured for. Each test
 * checks what the tasks stored in FcmPreferenceHelper against endpoint attributes read back
 * through AmazonSNSClient. Every test awaits a task and asserts that it reported true. The second
 * and third tests run the task once to create an endpoint, then change SNS or the stored
 * preferences, and run it again.
 */
package com.symeria.mojodroid.aws.sns;

import static com.symeria.athena.tasks.TaskRunner.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.symeria.mojodroid.R;
import com.symeria.mojodroid.fcm.FcmPreferenceHelper;
import com.symeria.wp_api_v2_client_android.util.WordpressPreferenceHelper;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.DeleteEndpointRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AmazonSnsRegisterTaskTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final FcmPreferenceHelper prefs = FcmPreferenceHelper.getInstance(context);
    /**
     * This client is used only by the tests, to read and delete endpoints, separately from
     * whatever the tasks use.
     */
    private final AmazonSNSClient sns = new AmazonSNSClient(null);

    @Test
    public void firstStartMakesTheEndpointAndSubscribesItToEveryTopic() throws Exception {
        // The user id and name set here must open CustomUserData, followed by the app version.
        WordpressPreferenceHelper.with(context).setWordPressUserId(31).setWordPressUsername("kofi");

        // taskForInitialSetup both creates the endpoint and subscribes it. Each stored
        // subscription ARN must begin with its topic's ARN from the resources.
        assertTrue(await(AmazonSnsRegisterTask.taskForInitialSetup(context, null)));

        Map<String, String> endpoint = attributes(prefs.getEndpointArn());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), endpoint.get("Token"));
        assertTrue(endpoint.get("CustomUserData").startsWith("username=kofi; userId=31; appVersion="));
        assertTrue(prefs.getSubscriptionArnTopicNew().startsWith(context.getString(R.string.aws_sns_topic_new)));
        assertTrue(prefs.getSubscriptionArnTopicUpdated().startsWith(context.getString(R.string.aws_sns_topic_updated)));
        assertTrue(prefs.getSubscriptionArnTopicChat().startsWith(context.getString(R.string.aws_sns_topic_chat)));
        assertTrue(prefs.getSubscriptionArnTopicComment().startsWith(context.getString(R.string.aws_sns_topic_comments)));
        assertTrue(prefs.getSubscriptionArnTopicLocation().startsWith(context.getString(R.string.aws_sns_topic_location)));
    }

    @Test
    public void anEndpointGoneFromSnsIsMadeAgain() throws Exception {
        assertTrue(await(new AmazonSnsTask(context, null)));
        String gone = prefs.getEndpointArn();
        DeleteEndpointRequest delete = new DeleteEndpointRequest();
        delete.setEndpointArn(gone);
        // The endpoint is deleted behind the app's back, so the stored ARN now names an endpoint
        // SNS no longer has.
        sns.deleteEndpoint(delete);

        assertTrue(await(new AmazonSnsTask(context, null)));

        // The task must notice the missing endpoint, store a new ARN, and leave that endpoint
        // enabled.
        assertNotEquals(gone, prefs.getEndpointArn());
        assertEquals("true", attributes(prefs.getEndpointArn()).get("Enabled"));
    }

    @Test
    public void theEndpointSnsAlreadyHasForTheTokenIsTakenBack() throws Exception {
        assertTrue(await(new AmazonSnsTask(context, null)));
        String existing = prefs.getEndpointArn();
        // the app's data is cleared and the user signs in under another name: SNS refuses a second
        // endpoint for the token and names the one it has
        prefs.setEndpointArn(null);
        WordpressPreferenceHelper.with(context).setWordPressUsername("renamed");

        assertTrue(await(new AmazonSnsTask(context, null)));

        // With no ARN stored, the task tries to create an endpoint. SNS answers with the one it
        // already has for the token, and that same ARN must end up stored.
        assertEquals(existing, prefs.getEndpointArn());
    }

    private Map<String, String> attributes(String endpointArn) {
        return sns.getEndpointAttributes(new GetEndpointAttributesRequest().withEndpointArn(endpointArn)).getAttributes();
    }
}
