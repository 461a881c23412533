// Stands in for the Facebook SDK (the served SDK signs in on Facebook's servers); see LoginManager.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
