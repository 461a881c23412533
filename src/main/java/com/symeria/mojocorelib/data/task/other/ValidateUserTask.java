/*
 * Checks that the locally stored user email still resolves to a user on the server, returning true
 * exactly when the admin client's email lookup gets a successful response. Network exceptions
 * leave exec.
 */
package com.symeria.mojocorelib.data.task.other;

import android.content.Context;

import com.symeria.athena.auth.LoginAccountHelper;
import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.mojocorelib.data.task.MojoAsyncTask;
import com.symeria.mojocorelib.wordpress.WpConfig;

public class ValidateUserTask extends MojoAsyncTask<Boolean> {

	public ValidateUserTask(Context context, BaseTaskCallback<Boolean> callback) {
		super(context, callback);
	}

	@Override
	protected Boolean exec() throws Exception {
		String userEmail = LoginAccountHelper.with(context).getUserEmail();
		return WpConfig.getAdminClient(context).getUserFromEmail(userEmail).execute().isSuccessful();
	}
}
