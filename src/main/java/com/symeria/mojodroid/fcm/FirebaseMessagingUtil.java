package com.symeria.mojodroid.fcm;

import com.google.firebase.iid.FirebaseInstanceId;

public class FirebaseMessagingUtil {

  /**
   * This device's messaging token, which the SNS endpoint is registered with.
   */
  public static String getToken() {
    return FirebaseInstanceId.getInstance().getToken();
  }
}
