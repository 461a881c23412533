// Stands in for the Facebook SDK's Graph request (the served SDK asks Facebook's servers). The /me request answers
// the fields asked for ("fields" parameter, by default id and name) that the signed-in account has, on the main
// thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * In this stub executeAsync returns nothing, while the Facebook SDK's returns a
     * GraphRequestAsyncTask; the answer is built at once from the token, and only the callback
     * waits for the main thread.
     */
    public void executeAsync() {
        String name = accessToken.name != null ? accessToken.name : "";
        int space = name.indexOf(' ');
        final JSONObject me = new JSONObject();
        try {
            for (String field : parameters.getString("fields", "id,name").split(",")) {
                switch (field) {
                    case "id":
                        me.put(field, accessToken.getUserId());
                        break;
                    case "email":
                        me.put(field, accessToken.email);
                        break;
                    case "name":
                        me.put(field, accessToken.name);
                        break;
                    case "first_name":
                        me.put(field, space < 0 ? accessToken.name : name.substring(0, space));
                        break;
                    case "last_name":
                        me.put(field, space < 0 ? null : name.substring(space + 1));
                        break;
                    default:
                        break;
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(me, new GraphResponse(me));
            }
        });
    }
}
