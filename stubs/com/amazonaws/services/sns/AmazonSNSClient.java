// Stands in for the AWS SNS client (aws-android-sdk-sns, not served). One SNS for this process keeps the platform
// endpoints with their attributes and the topic subscriptions, refuses what SNS refuses (an unknown endpoint or
// subscription, a token that another endpoint already has with other data), and hands a published message to each
// enabled endpoint subscribed to the topic through the Firebase messaging stand-in.
package com.amazonaws.services.sns;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.DeleteEndpointRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesResult;
import com.amazonaws.services.sns.model.InvalidParameterException;
import com.amazonaws.services.sns.model.NotFoundException;
import com.amazonaws.services.sns.model.PublishRequest;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.SubscribeResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class AmazonSNSClient {
    private static final Map<String, Map<String, String>> ENDPOINTS = new LinkedHashMap<>();
    private static final Map<String, String[]> SUBSCRIPTIONS = new LinkedHashMap<>();

    /**
     * The credentials are ignored, so no call is checked for access, unlike SNS, which refuses
     * requests it cannot authenticate.
     */
    public AmazonSNSClient(AWSCredentials credentials) {
    }

    // There is one SNS here, whatever the region.
    public void setRegion(Region region) {
    }

    public CreatePlatformEndpointResult createPlatformEndpoint(CreatePlatformEndpointRequest request) {
        if (request.getToken() == null || request.getToken().isEmpty()) {
            throw new InvalidParameterException("Invalid parameter: Token Reason: cannot be empty");
        }
        synchronized (ENDPOINTS) {
            String prefix = request.getPlatformApplicationArn().replace(":app/", ":endpoint/") + "/";
            for (Map.Entry<String, Map<String, String>> endpoint : ENDPOINTS.entrySet()) {
                if (endpoint.getKey().startsWith(prefix) && request.getToken().equals(endpoint.getValue().get("Token"))) {
                    if (!String.valueOf(request.getCustomUserData()).equals(String.valueOf(endpoint.getValue().get("CustomUserData")))) {
                        throw new InvalidParameterException("Invalid parameter: Token Reason: Endpoint " + endpoint.getKey()
                                + " already exists with the same token, but different attributes.");
                    }
                    return new CreatePlatformEndpointResult(endpoint.getKey());
                }
            }
            Map<String, String> attributes = new HashMap<>();
            attributes.put("Token", request.getToken());
            attributes.put("Enabled", "true");
            attributes.put("CustomUserData", request.getCustomUserData());
            String arn = prefix + UUID.randomUUID();
            ENDPOINTS.put(arn, attributes);
            return new CreatePlatformEndpointResult(arn);
        }
    }

    public GetEndpointAttributesResult getEndpointAttributes(GetEndpointAttributesRequest request) {
        synchronized (ENDPOINTS) {
            return new GetEndpointAttributesResult(new HashMap<>(endpoint(request.getEndpointArn())));
        }
    }

    public void setEndpointAttributes(SetEndpointAttributesRequest request) {
        synchronized (ENDPOINTS) {
            // Any attribute name is stored, while SNS refuses names other than its own, such as
            // Token, Enabled and CustomUserData.
            endpoint(request.getEndpointArn()).putAll(request.getAttributes());
        }
    }

    public void deleteEndpoint(DeleteEndpointRequest request) {
        synchronized (ENDPOINTS) {
            ENDPOINTS.remove(request.getEndpointArn());
        }
    }

    public SubscribeResult subscribe(String topicArn, String protocol, String endpoint) {
        synchronized (ENDPOINTS) {
            // Topics are never checked, here or in publish, while SNS answers NotFound for a topic
            // that does not exist.
            if (!"application".equals(protocol) || !ENDPOINTS.containsKey(endpoint)) {
                throw new InvalidParameterException("Invalid parameter: Endpoint Reason: no platform endpoint " + endpoint);
            }
            for (Map.Entry<String, String[]> subscription : SUBSCRIPTIONS.entrySet()) {
                if (subscription.getValue()[0].equals(topicArn) && subscription.getValue()[1].equals(endpoint)) {
                    return new SubscribeResult(subscription.getKey());
                }
            }
            String arn = topicArn + ":" + UUID.randomUUID();
            SUBSCRIPTIONS.put(arn, new String[]{topicArn, endpoint});
            return new SubscribeResult(arn);
        }
    }

    public void unsubscribe(String subscriptionArn) {
        synchronized (ENDPOINTS) {
            if (SUBSCRIPTIONS.remove(subscriptionArn) == null) {
                throw new NotFoundException("Subscription does not exist: " + subscriptionArn);
            }
        }
    }

    /**
     * An endpoint gets the "default" entry of a json message (or the whole message), as the data entry "default".
     */
    public void publish(PublishRequest request) {
        Map<String, String> data = new HashMap<>();
        try {
            // Only the default entry is sent, while SNS sends an endpoint its platform's own
            // entry, such as GCM, when the json message has one.
            data.put("default", "json".equals(request.getMessageStructure())
                    ? new JSONObject(request.getMessage()).getString("default") : request.getMessage());
        } catch (JSONException e) {
            throw new InvalidParameterException("Invalid parameter: Message Structure - No default entry in JSON message body");
        }
        Map<String, String> tokens = new LinkedHashMap<>();
        synchronized (ENDPOINTS) {
            for (String[] subscription : SUBSCRIPTIONS.values()) {
                Map<String, String> endpoint = ENDPOINTS.get(subscription[1]);
                if (subscription[0].equals(request.getTopicArn()) && endpoint != null && "true".equalsIgnoreCase(endpoint.get("Enabled"))) {
                    tokens.put(subscription[1], endpoint.get("Token"));
                }
            }
        }
        // Delivery runs in the caller's thread before publish returns, so a failure throws out of
        // publish, which returns nothing. SNS returns a message id and delivers afterwards,
        // without reporting delivery failures to the caller.
        for (String token : tokens.values()) {
            try {
                FirebaseMessagingService.deliver(token, new RemoteMessage(request.getTopicArn(), data));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Unable to deliver to the app's messaging service", e);
            }
        }
    }

    private static Map<String, String> endpoint(String arn) {
        Map<String, String> endpoint = ENDPOINTS.get(arn);
        if (endpoint == null) {
            throw new NotFoundException("Endpoint does not exist: " + arn);
        }
        return endpoint;
    }
}
