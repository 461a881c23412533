/*
 * Chat screen that lists MojoChat messages, sends new ones and reloads when a chat-received
 * broadcast arrives. Each resume loads the chats if the device is online, otherwise it shows the
 * connection error. Sending builds a MojoChat from the input and the user's ids and inserts it,
 * and the insert's success triggers a reload. loadTask lets only one load run at a time.
 * hasPendingChats, set by the broadcast, makes the next finished load play the notification sound.
 * The static sIsChatOpen is true from onResume to onPause.
 */
package com.symeria.mojodroid.ui.fragment;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.symeria.athena.auth.LoginAccountHelper;
import com.symeria.athena.tasks.BaseAsyncTask;
import com.symeria.athena.tasks.callbacks.SimpleTaskCallback;
import com.symeria.athena.ui.ClickableRecyclerView;
import com.symeria.athena.utils.LogUtils;
import com.symeria.athena.utils.NetUtils;
import com.symeria.athena.utils.ResourceUtil;
import com.symeria.mojodroid.R;
import com.symeria.mojodroid.aws.dynamodb.chat.GetMojoChatsTask;
import com.symeria.mojodroid.aws.dynamodb.chat.InsertMojoChatTask;
import com.symeria.mojodroid.aws.dynamodb.model.MojoChat;
import com.symeria.mojodroid.data.adapter.MojoChatsAdapter;
import com.symeria.mojodroid.fcm.NotificationUtil;
import com.symeria.wp_api_v2_client_android.util.WordpressPreferenceHelper;

import java.util.List;

public class MojoChatFragment extends BaseNavFragment {

  /**
   * Static, so one value is shared by every instance and readable without a fragment reference.
   */
  public static Boolean sIsChatOpen = false;

  private ClickableRecyclerView recyclerView;
  private MojoChatsAdapter chatAdapter;
  private EditText messageInput;
  private ImageButton postButton;
  /**
   * Non-null while a load runs. Further loadChats calls, including a refresh, are ignored until it
   * is reset, on success or failure.
   */
  private GetMojoChatsTask loadTask = null;
  private View progressFrame;
  private View errorView;
  /**
   * Set by the chat-received broadcast and cleared in playNotificationSound.
   */
  private boolean hasPendingChats = false;

  @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                               @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_mojo_chat, container, false);
  }

  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    setHasOptionsMenu(true);

    progressFrame = view.findViewById(R.id.frame_progress);
    errorView = view.findViewById(R.id.v_error_connection);

    recyclerView = (ClickableRecyclerView) view.findViewById(R.id.recycler_view_mojo_chats);
    LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
    // Stacking from the end anchors the list at the bottom, as chat views do.
    layoutManager.setStackFromEnd(true);
    recyclerView.setLayoutManager(layoutManager);
    chatAdapter = new MojoChatsAdapter(getActivity(), WordpressPreferenceHelper.with(getContext()).getWordPressUserId());
    recyclerView.setAdapter(chatAdapter);

    messageInput = (EditText) view.findViewById(R.id.et_mojo_chat_message);
    postButton = (ImageButton) view.findViewById(R.id.btn_mojo_chat_post);

    postButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        sendMessage();
      }
    });

    // Chat notifications are cleared once when the view is created, not on each resume.
    NotificationUtil.clearChatNotifications(getContext());
  }

  @Override public void onResume() {
    super.onResume();
    sIsChatOpen = true;
    if (!NetUtils.isConnected(getContext())) {
      errorView.setVisibility(View.VISIBLE);
    } else {
      // false is passed as clearBeforeFetch, while the refresh menu item passes true.
      loadChats(false);
      errorView.setVisibility(View.GONE);
    }
  }

  @Override public void onPause() {
    super.onPause();
    sIsChatOpen = false;
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.menu_mojo_stream, menu);
    MenuItem refreshItem = menu.findItem(R.id.menu_mojo_stream_refresh);
    ResourceUtil.tintMenuItemWhite(getResources(), refreshItem);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean isHandled = true;
    if (item.getItemId() == R.id.menu_mojo_stream_refresh) {
      loadChats(true);
    } else {
      isHandled = super.onOptionsItemSelected(item);
    }
    return isHandled;
  }

  private void loadChats(boolean clearBeforeFetch) {
    if (loadTask == null) {
      progressFrame.setVisibility(View.VISIBLE);
      loadTask = new GetMojoChatsTask(getContext(), clearBeforeFetch, new SimpleTaskCallback() {
        @Override public void onTaskSuccess(Object data) {
          onChatsLoaded((List<MojoChat>) data);
        }

        public void onChatsLoaded(List<MojoChat> chats) {
          chatAdapter.setData(chats);
          // Scrolls to the last item, so the view ends on the newest entry in the adapter.
          recyclerView.scrollToPosition(chatAdapter.getItemCount() - 1);
          progressFrame.setVisibility(View.GONE);
          // This also hides the toolbar progress shown by insertChat, since an insert's success
          // leads to this reload.
          hideProgress();

          // The flag may have been set while another load was running, since that broadcast's own
          // loadChats call is ignored, so whichever load finishes next plays the sound.
          if (hasPendingChats) {
            playNotificationSound();
          }

          // Reset last, so a load started from an earlier step of this callback would still be
          // ignored.
          loadTask = null;
        }

        @Override public void onTaskFailure(BaseAsyncTask task, String errorMessage) {
          super.onTaskFailure(task, errorMessage);
          progressFrame.setVisibility(View.GONE);
          hideProgress();
          // Reset on failure too, or no later load could ever start.
          loadTask = null;
        }
      });
      loadTask.run();
    }
  }

  private void sendMessage() {
    String message = messageInput.getText().toString();
    if (TextUtils.isEmpty(message)) {
      getBaseActivity().showToast("Please enter a message");
    } else {
      // The input is cleared as soon as the message is taken, before the insert runs.
      messageInput.setText("");
      MojoChat mojoChat = new MojoChat();
      mojoChat.setMojoSite(getString(R.string.aws_dynamodb_mojo_site));
      mojoChat.setAuthorId(WordpressPreferenceHelper.with(getContext()).getWordPressUserId());
      String username = LoginAccountHelper.with(getContext()).getUserName();
      // The login account's name is preferred, with a fallback to the WordPress username when it
      // is empty.
      mojoChat.setAuthorName(TextUtils.isEmpty(username) ? WordpressPreferenceHelper.with(getContext()).getWordPressUsername() : username);
      mojoChat.setMessage(message);
      insertChat(mojoChat);
    }
  }

  private void insertChat(MojoChat mojoChat) {
    // This toolbar progress is hidden in onChatsLoaded, after the reload that follows the insert, or
    // when the insert fails.
    showProgress();
    new InsertMojoChatTask(getContext(), mojoChat, new SimpleTaskCallback() {
      @Override public void onTaskSuccess(Object data) {
        onChatInserted((Boolean) data);
      }

      public void onChatInserted(Boolean isInserted) {
        // If a load is already running, this call is ignored and the toolbar progress is hidden
        // when that load ends.
        loadChats(false);
      }

      @Override public void onTaskFailure(BaseAsyncTask task, String errorMessage) {
        super.onTaskFailure(task, errorMessage);
        hideProgress();
      }
    }).run();
  }

  private void playNotificationSound() {
    try {
      Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
      Ringtone tone = RingtoneManager.getRingtone(getContext(), soundUri);
      tone.play();
    } catch (Exception e) {
      LogUtils.w("Unable to play ringtone notification", e);
    }

    // Cleared even when playing fails, so one broadcast gives at most one attempt.
    hasPendingChats = false;
  }

  @Override protected void onRegisterReceiver() {
    // Only the chat-received action is registered, and the base method is not called.
    registerBroadcastAction("com.symeria.mojocorelib.action.mojo.chat_received");
  }

  @Override protected void onBroadcastReceived(String action, Bundle extras) throws Exception {
    if (action.equals("com.symeria.mojocorelib.action.mojo.chat_received")) {
      hasPendingChats = true;
      // A load already in progress ignores this call, but the flag stays set for when it ends.
      loadChats(false);
    }
  }

  @Override protected boolean hasBroadcasts() {
    return true;
  }
}
