/*
 * Sends the logged-in WordPress user's new first and last name to the server through the admin
 * client. On success it copies them into the local login account, and it returns whether the
 * update succeeded.
 */
package com.symeria.mojocorelib.data.task.other;

import android.content.Context;

import com.symeria.athena.auth.LoginAccountHelper;
import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.mojocorelib.data.task.MojoAsyncTask;
import com.symeria.wp_api_v2_client_android.model.User;
import com.symeria.wp_api_v2_client_android.util.WordpressPreferenceHelper;

import retrofit2.Response;

public class UpdateUserTask extends MojoAsyncTask<Boolean> {

	private String firstName;
	private String lastName;

	public UpdateUserTask(Context context, String firstName, String lastName, BaseTaskCallback<Boolean> callback) {
		super(context, callback);
		this.firstName = firstName;
		this.lastName = lastName;
	}

	@Override
	protected Boolean exec() throws Exception {
		Boolean result = false;

		User user = new User();
		// The display name is first name, a space, then last name; for example, "A" and "B" give
		// "A B".
		user.withId(WordpressPreferenceHelper.with(context).getWordPressUserId())
				.withFirstName(firstName)
				.withLastName(lastName)
				.withName(firstName + " " + lastName);
		Response<User> userResponse = getAdminClientRetrofit().updateUser(user).execute();
		// A failed response returns false without calling onError or touching local data. The
		// stored user name is taken from the response body, not from the string built above.
		if (userResponse.isSuccessful()) {
			// set first and last name after successfully updating
			LoginAccountHelper.with(context)
					.setUserName(userResponse.body().getName())
					.setUserFirstName(firstName)
					.setUserLastName(lastName);
			result = true;
		}

		return result;
	}
}
