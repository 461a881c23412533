package com.symeria.mojodroid.aws.dynamodb.chat;

import static com.symeria.athena.tasks.TaskRunner.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.symeria.mojodroid.R;
import com.symeria.mojodroid.aws.dynamodb.model.MojoChat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MojoChatTasksTest {

    @Test
    public void aSentChatIsReadBackFromDynamoDb() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MojoChat chat = new MojoChat();
        chat.setMojoSite(context.getString(R.string.aws_dynamodb_mojo_site));
        chat.setAuthorId(7);
        chat.setAuthorName("Ama Owusu");
        chat.setMessage("At the \"market\" now");

        // no NTP server answers here, so the date is the device clock
        long before = System.currentTimeMillis();
        assertTrue(await(new InsertMojoChatTask(context, chat, null)));

        // the refresh clears the local store first, so what comes back was read from the table
        List<MojoChat> chats = await(new GetMojoChatsTask(context, true, null));
        assertEquals(1, chats.size());
        assertEquals("At the \"market\" now", chats.get(0).getMessage());
        assertEquals(7, chats.get(0).getAuthorId());
        assertTrue(chats.get(0).getDate() >= before);
    }
}
