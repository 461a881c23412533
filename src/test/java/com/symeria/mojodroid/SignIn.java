package com.symeria.mojodroid;

import com.symeria.athena.auth.LoginAccountHelper;
import com.symeria.athena.utils.PasswordHashUtil;
import com.symeria.mojocorelib.wordpress.WpConfig;
import com.symeria.wp_api_v2_client_android.model.User;
import com.symeria.wp_api_v2_client_android.rest.HttpServerErrorResponse;
import com.symeria.wp_api_v2_client_android.rest.WordPressRestResponse;
import com.symeria.wp_api_v2_client_android.util.WordpressPreferenceHelper;

import java.util.Collections;

/**
 * What the sign-in leaves behind: an author made on the WordPress stand-in by the app's admin
 * client, with the account and its WordPress details stored on the device.
 */
public final class SignIn {
    private SignIn() {
    }

    public static User reporter(AppHost host, String name) {
        String login = "reporter" + System.nanoTime();
        User[] created = new User[1];
        WpConfig.getAdminClient(host.app).createUser(new User().withUsername(login).withEmail(login + "@localhost")
                        .withPassword(PasswordHashUtil.encrypt(login)).withName(name).withRoles(Collections.singletonList("author")),
                new WordPressRestResponse() {
                    @Override
                    public void onSuccess(Object result) {
                        created[0] = (User) result;
                    }

                    @Override
                    public void onFailure(HttpServerErrorResponse error) {
                        throw new IllegalStateException(error.getMessage());
                    }
                });
        host.settleUntil(() -> created[0] != null);
        LoginAccountHelper.with(host.app).setUserId(login).setUserEmail(login + "@localhost").setUserName(name);
        WordpressPreferenceHelper.with(host.app).setWordPressUserId(created[0].getId()).setWordPressUsername(login)
                .setWordPressRole("author").setInitialSetupDone(true);
        return created[0];
    }
}
