package com.symeria.mojodroid.fcm;

import com.symeria.mojocorelib.util.Broadcaster;
import com.symeria.mojodroid.aws.dynamodb.map.GetAndUploadUserLocationTask;
import com.symeria.mojodroid.ui.fragment.MojoChatFragment;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.util.Map;

/**
 * Receives the pushes that InsertMojoChatTask and SendUserLocationNotifTask publish through SNS.
 */
public class MojoMessagingService extends FirebaseMessagingService {

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    Map<String, String> data = remoteMessage.getData();
    // SNS hands a message that has only a "default" entry on as that one data field.
    String payload = data.containsKey("default") ? data.get("default") : new Gson().toJson(data);
    FcmModel model = new Gson().fromJson(payload, FcmModel.class);

    if ("CHAT_MSG".equals(model.msgType)) {
      // An open chat reloads itself; otherwise the message waits in a notification.
      if (MojoChatFragment.sIsChatOpen) {
        Broadcaster.broadcastMojoChatMessage(this);
      } else {
        NotificationUtil.showChatNotification(this, model);
      }
    } else if ("LOCATION".equals(model.msgType)) {
      new GetAndUploadUserLocationTask(this, null).run();
    }
  }
}
