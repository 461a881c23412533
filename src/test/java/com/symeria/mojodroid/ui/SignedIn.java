package com.symeria.mojodroid.ui;

import android.content.Context;

import com.symeria.athena.auth.LoginAccountHelper;
import com.symeria.athena.utils.PasswordHashUtil;
import com.symeria.mojocorelib.wordpress.WpConfig;
import com.symeria.mojodroid.AppHost;
import com.symeria.wp_api_v2_client_android.model.User;
import com.symeria.wp_api_v2_client_android.rest.HttpServerErrorResponse;
import com.symeria.wp_api_v2_client_android.rest.WordPressRestResponse;
import com.symeria.wp_api_v2_client_android.util.WordpressPreferenceHelper;

import java.util.Collections;

/** What the sign-in leaves behind: a WordPress user made by the admin client, its account stored on the device. */
final class SignedIn {
    private SignedIn() {
    }

    static User as(AppHost host, String name, String role) {
        Context context = host.app;
        String login = "reporter" + System.nanoTime();
        User[] created = new User[1];
        WpConfig.getAdminClient(context).createUser(new User().withUsername(login).withEmail(login + "@localhost")
                        .withPassword(PasswordHashUtil.encrypt(login)).withName(name).withRoles(Collections.singletonList(role)),
                new WordPressRestResponse() {
                    @Override
                    public void onSuccess(Object result) {
                        created[0] = (User) result;
                    }

                    @Override
                    public void onFailure(HttpServerErrorResponse error) {
                        throw new AssertionError(error);
                    }
                });
        while (created[0] == null)
            host.settle();
        LoginAccountHelper.with(context).setUserId(login).setUserEmail(login + "@localhost").setUserName(name);
        WordpressPreferenceHelper.with(context).setWordPressUserId(created[0].getId()).setWordPressUsername(login)
                .setWordPressRole(role).setInitialSetupDone(true);
        return created[0];
    }
}
