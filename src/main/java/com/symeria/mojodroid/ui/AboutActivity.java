/*
 * Builds an about screen whose buttons hand off to other apps. Link buttons open through
 * ActivityUtil with view intents, the contact button starts an email chooser, and the version
 * button's label comes from the installed package info. All wiring happens once in onCreate, after
 * the layout and toolbar are set, so each listener captures values computed there.
 */
package com.symeria.mojodroid.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;

import com.symeria.mojocorelib.ui.MojoBaseActivity;
import com.symeria.mojocorelib.util.ActivityUtil;
import com.symeria.mojodroid.R;

public class AboutActivity extends MojoBaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setToolbarTitle("About");

        // The terms and version buttons are used without a null check, so the layout must contain
        // both; the contact and site buttons below are optional.
        Button btnAboutTc = (Button) findViewById(R.id.btn_about_tc);
        btnAboutTc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.pref_description_tc)));
                ActivityUtil.startActivity(AboutActivity.this, i);
            }
        });

        Button btnAboutVersion = (Button) findViewById(R.id.btn_about_version);
        btnAboutVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listing address is built from the running package name, so it follows
                // whichever package is installed.
                String url = "https://play.google.com/store/apps/details?id=" + getPackageName();

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                ActivityUtil.startActivity(AboutActivity.this, i);
            }
        });

        // Fills the version label with the installed version name and code; if the package lookup
        // fails, the trace is printed and the button keeps its layout text.
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = pInfo.versionName;
            int versionCode = pInfo.versionCode;

            btnAboutVersion.setText(getString(R.string.pref_about_version, versionName, versionCode));
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        final Button contactButton = (Button) findViewById(R.id.btn_about_contact);
        if (null != contactButton) {
            contactButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // SENDTO with a mailto URI limits matches to apps handling email addresses.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setData(Uri.parse("mailto:" + getString(R.string.pref_about_corporate_email)));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Tell me more about Corporate Mojo");

                    // With no matching app the click does nothing rather than launching an intent
                    // nobody can handle.
                    if (emailIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(Intent.createChooser(emailIntent, "Send Email using..."));
                    }
                }
            });
        }

        Button btnAboutUrl = (Button) findViewById(R.id.btn_about_url);
        if (null != btnAboutUrl) {
            // Only the scheme and host of the base URL are kept, so any port, path or query is
            // dropped from both the label and the opened link.
            Uri uri = Uri.parse(getString(R.string.mojo_base_url));
            final String host = uri.getScheme() + "://" + uri.getHost();
            btnAboutUrl.setText(host);
            btnAboutUrl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(host));
                    ActivityUtil.startActivity(AboutActivity.this, i);
                }
            });
        }
    }

    @Override
    protected boolean hasBroadcasts() {
        return false;
    }

    /**
     * Public with a View parameter so the layout can bind it as a click handler; it opens the web
     * link resource through openLink.
     */
    public void clickListener(View view) {
        openLink(getString(R.string.btn_about_web_link));
    }

    private void openLink(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ActivityUtil.startActivity(this, intent);
    }
}
