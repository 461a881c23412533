/*
 * Turns a Facebook Graph profile response into a stored login account. When the profile has a
 * usable id, it saves the account fields, notifies the helper callback and stops the helper;
 * otherwise it logs a warning.
 */
package com.symeria.mojocorelib.auth;

import android.net.Uri;
import android.text.TextUtils;

import com.symeria.athena.BaseActivity;
import com.symeria.athena.auth.BaseLoginHelper;
import com.symeria.athena.auth.FacebookLoginHelper;
import com.symeria.athena.auth.LoginAccountHelper;
import com.symeria.athena.utils.LogUtils;
import com.symeria.mojocorelib.R;
import com.facebook.FacebookException;
import com.facebook.GraphResponse;

import org.json.JSONObject;

public class MojoFacebookLoginHelper extends FacebookLoginHelper {

  public MojoFacebookLoginHelper(BaseActivity activity, BaseLoginHelper.HelperCallback callback) {
    super(activity, callback);
  }

  @Override
  public void onCompleted(final JSONObject object, final GraphResponse response) {
    // A failed profile request hands no user: the login ends as an error.
    if (object == null) {
      onError(new FacebookException("Unable to complete login"));
      return;
    }
    final String id = getJsonString(object, "id");
    String email = getJsonString(object, "email");
    final String name = getJsonString(object, "name");
    final String fName = getJsonString(object, "first_name");
    final String sName = getJsonString(object, "last_name");
    final String photoUrl = getPictureUrl(object);
    if (TextUtils.isEmpty(email)) {
      email = id + "@fb." + Uri.parse(getActivity().getString(R.string.mojo_base_url)).getHost();
    }
    // After the fallback the email is never empty, so in practice this check turns on the id
    // alone.
    if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(email)) {
      // The stored user id carries an fb prefix, e.g. 123 becomes fb123.
      String realId = "fb" + id;
      new LoginAccountHelper(getActivity()).setUserId(realId)
        .setUserEmail(email)
        .setUserName(name)
        .setUserFirstName(fName)
        .setUserLastName(sName)
        .setUserProfilePic(photoUrl)
        .setUserHasProfile(true)
        .setUserAccType("facebook");
      // The callback is notified only after every account setter has run, and the helper is
      // stopped afterwards.
      if (getCallback() != null) {
        getCallback().onHelperLogin();
      }
      onStop();
    } else {
      LogUtils.w("Id or email is invalid; unable to continue with user creation");
    }
  }
}
