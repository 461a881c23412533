package com.symeria.mojodroid.fcm;

import com.google.gson.annotations.SerializedName;

/**
 * The payload of a push message. The chat and location tasks fill it before they publish, and
 * MojoMessagingService reads it back; the chat payload names the author's name "author".
 */
public class FcmModel {

  public String msgType;
  public long timeStamp;
  public String message;
  @SerializedName("author")
  public String authorName;
  public long authorId;
}
