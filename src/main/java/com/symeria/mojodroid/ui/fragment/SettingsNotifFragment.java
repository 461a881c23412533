/*
 * Shows the notification-topic switches for five topics: new, updated, chat, comment and location.
 * When created, each switch is turned on if FcmPreferenceHelper reports a stored subscription ARN
 * for its topic, and its icon is set to match its state. While the screen is open the listeners
 * only swap icons, and no subscription work is done. In onPause, syncTopicSubscriptions compares
 * each switch with its stored ARN and starts an AmazonSnsRegisterTask only for topics where the
 * two disagree.
 */
package com.symeria.mojodroid.ui.fragment;

import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.SwitchPreferenceCompat;

import com.symeria.athena.utils.ResourceUtil;
import com.symeria.mojodroid.R;
import com.symeria.mojodroid.aws.sns.AmazonSnsRegisterTask;
import com.symeria.mojodroid.fcm.FcmPreferenceHelper;

public class SettingsNotifFragment extends BasePreferenceFragment {

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        // The rootKey argument shows only the part of settings_notifs under the notif settings
        // key.
        setPreferencesFromResource(R.xml.settings_notifs, getString(R.string.pref_key_notif_settings));

        final SwitchPreferenceCompat topicNewPref = (SwitchPreferenceCompat) findPreference(getString(R.string.pref_key_subscribe_topic_new));
        if (topicNewPref != null) {
            // This only ever turns the switch on. With no ARN stored, the switch keeps its saved
            // value, and if that value is on, onPause will later start a subscribe task.
            if (FcmPreferenceHelper.getInstance(getActivity()).hasSubscriptionArnTopicNew()) {
                topicNewPref.setChecked(true);
            }

            // Evaluated after the ARN check, so a switch forced on above gets the "on" icon.
            if (topicNewPref.isChecked()) {
                topicNewPref.setIcon(ResourceUtil.getDrawable(getResources(), R.drawable.ic_speaker_notes_black_24dp));
            } else {
                topicNewPref.setIcon(ResourceUtil.getDrawable(getResources(), R.drawable.ic_speaker_notes_off_black_24dp));
            }

            topicNewPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // newValue is the state the switch is about to take; isChecked() would still
                    // give the old value here.
                    if ((Boolean) newValue) {
                        topicNewPref.setIcon(ResourceUtil.getDrawable(getResources(),
                                R.drawable.ic_speaker_notes_black_24dp));
                    } else {
                        topicNewPref.setIcon(ResourceUtil.getDrawable(getResources(),
                                R.drawable.ic_speaker_notes_off_black_24dp));
                    }
                    // Accepting the change lets the switch persist, and onPause later reads that
                    // value to decide the sync.
                    return true;
                }
            });
        }

        // Same pattern as the new-topic switch, backed by the updated-topic ARN.
        final SwitchPreferenceCompat topicUpdatedPref = (SwitchPreferenceCompat) findPreference(getString(R.string.pref_key_subscribe_topic_updated));
        if (topicUpdatedPref != null) {
            if (FcmPreferenceHelper.getInstance(getActivity()).hasSubscriptionArnTopicUpdated()) {
                topicUpdatedPref.setChecked(true);
            }

            if (topicUpdatedPref.isChecked()) {
                topicUpdatedPref.setIcon(ResourceUtil.getDrawable(getResources(), R.drawable.ic_speaker_notes_black_24dp));
            } else {
                topicUpdatedPref.setIcon(ResourceUtil.getDrawable(getResources(), R.drawable.ic_speaker_notes_off_black_24dp));
            }

            topicUpdatedPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if ((Boolean) newValue) {
                        topicUpdatedPref.setIcon(ResourceUtil.getDrawable(getResources(),
                                R.drawable.ic_speaker_notes_black_24dp));
                    } else {
                        topicUpdatedPref.setIcon(ResourceUtil.getDrawable(getResources(),
                                R.drawable.ic_speaker_notes_off_black_24dp));
                    }
                    return true;
                }
            });
        }

        // Same pattern again, backed by the chat-topic ARN.
        final SwitchPreferenceCompat topicChatPref = (SwitchPreferenceCompat) findPreference(getString(R.string.pref_key_subscribe_topic_chat));
        if (topicChatPref != null) {
            if (FcmPreferenceHelper.getInstance(getActivity()).hasSubscriptionArnTopicChat()) {
                topicChatPref.setChecked(true);
            }

            if (topicChatPref.isChecked()) {
                topicChatPref.setIcon(ResourceUtil.getDrawable(getResources(), R.drawable.ic_speaker_notes_black_24dp));
            } else {
                topicChatPref.setIcon(ResourceUtil.getDrawable(getResources(), R.drawable.ic_speaker_notes_off_black_24dp));
            }

            topicChatPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if ((Boolean) newValue) {
                        topicChatPref.setIcon(ResourceUtil.getDrawable(getResources(),
                                R.drawable.ic_speaker_notes_black_24dp));
                    } else {
                        topicChatPref.setIcon(ResourceUtil.getDrawable(getResources(),
                                R.drawable.ic_speaker_notes_off_black_24dp));
                    }
                    return true;
                }
            });
        }

        // Same pattern, backed by the comment-topic ARN.
        final SwitchPreferenceCompat topicCommentPref = (SwitchPreferenceCompat) findPreference(getString(R.string.pref_key_subscribe_topic_comment));
        if (topicCommentPref != null) {
            if (FcmPreferenceHelper.getInstance(getActivity()).hasSubscriptionArnTopicComment()) {
                topicCommentPref.setChecked(true);
            }

            if (topicCommentPref.isChecked()) {
                topicCommentPref.setIcon(ResourceUtil.getDrawable(getResources(), R.drawable.ic_speaker_notes_black_24dp));
            } else {
                topicCommentPref.setIcon(ResourceUtil.getDrawable(getResources(), R.drawable.ic_speaker_notes_off_black_24dp));
            }

            topicCommentPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if ((Boolean) newValue) {
                        topicCommentPref.setIcon(ResourceUtil.getDrawable(getResources(),
                                R.drawable.ic_speaker_notes_black_24dp));
                    } else {
                        topicCommentPref.setIcon(ResourceUtil.getDrawable(getResources(),
                                R.drawable.ic_speaker_notes_off_black_24dp));
                    }
                    return true;
                }
            });
        }

        // Same pattern, backed by the location-topic ARN.
        final SwitchPreferenceCompat topicLocationPref = (SwitchPreferenceCompat) findPreference(getString(R.string.pref_key_subscribe_topic_location));
        if (topicLocationPref != null) {
            if (FcmPreferenceHelper.getInstance(getActivity()).hasSubscriptionArnTopicLocation()) {
                topicLocationPref.setChecked(true);
            }

            if (topicLocationPref.isChecked()) {
                topicLocationPref.setIcon(ResourceUtil.getDrawable(getResources(), R.drawable.ic_speaker_notes_black_24dp));
            } else {
                topicLocationPref.setIcon(ResourceUtil.getDrawable(getResources(), R.drawable.ic_speaker_notes_off_black_24dp));
            }

            topicLocationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if ((Boolean) newValue) {
                        topicLocationPref.setIcon(ResourceUtil.getDrawable(getResources(),
                                R.drawable.ic_speaker_notes_black_24dp));
                    } else {
                        topicLocationPref.setIcon(ResourceUtil.getDrawable(getResources(),
                                R.drawable.ic_speaker_notes_off_black_24dp));
                    }
                    return true;
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Syncing on pause batches the changes. Toggling a switch several times while the screen
        // is open gives at most one task per topic, based on its final state.
        syncTopicSubscriptions();
    }

    /**
     * Switches are looked up again rather than kept in fields. Each topic has two branches: a
     * stored ARN with the switch off starts its task with false, and no ARN with the switch on
     * starts it with true. States that already agree start nothing.
     */
    private void syncTopicSubscriptions() {
        final SwitchPreferenceCompat topicNewPref = (SwitchPreferenceCompat) findPreference(getString(R.string.pref_key_subscribe_topic_new));
        if (topicNewPref != null) {
            // Example: an ARN is stored for the new topic but the switch is off, so the task is
            // created with false. A second pause before that task records the change would start
            // it again.
            if (FcmPreferenceHelper.getInstance(getActivity()).hasSubscriptionArnTopicNew() && !topicNewPref.isChecked()) {
                AmazonSnsRegisterTask.taskForTopicNew(getActivity(), false, null).runOnSerialExecutor();
            } else if (!FcmPreferenceHelper.getInstance(getActivity()).hasSubscriptionArnTopicNew() && topicNewPref.isChecked()) {
                // No ARN is stored but the switch is on, so the task is created with true and a
                // null third argument.
                AmazonSnsRegisterTask.taskForTopicNew(getActivity(), true, null).runOnSerialExecutor();
            }
        }

        final SwitchPreferenceCompat topicUpdatedPref = (SwitchPreferenceCompat) findPreference(getString(R.string.pref_key_subscribe_topic_updated));
        if (topicUpdatedPref != null) {
            // Same comparison for the updated topic.
            if (FcmPreferenceHelper.getInstance(getActivity()).hasSubscriptionArnTopicUpdated() && !topicUpdatedPref.isChecked()) {
                AmazonSnsRegisterTask.taskForTopicUpdated(getActivity(), false, null).runOnSerialExecutor();
            } else if (!FcmPreferenceHelper.getInstance(getActivity()).hasSubscriptionArnTopicUpdated() && topicUpdatedPref.isChecked()) {
                AmazonSnsRegisterTask.taskForTopicUpdated(getActivity(), true, null).runOnSerialExecutor();
            }
        }

        final SwitchPreferenceCompat topicChatPref = (SwitchPreferenceCompat) findPreference(getString(R.string.pref_key_subscribe_topic_chat));
        if (topicChatPref != null) {
            // Same comparison for the chat topic.
            if (FcmPreferenceHelper.getInstance(getActivity()).hasSubscriptionArnTopicChat() && !topicChatPref.isChecked()) {
                AmazonSnsRegisterTask.taskForTopicChat(getActivity(), false, null).runOnSerialExecutor();
            } else if (!FcmPreferenceHelper.getInstance(getActivity()).hasSubscriptionArnTopicChat() && topicChatPref.isChecked()) {
                AmazonSnsRegisterTask.taskForTopicChat(getActivity(), true, null).runOnSerialExecutor();
            }
        }

        final SwitchPreferenceCompat topicCommentPref = (SwitchPreferenceCompat) findPreference(getString(R.string.pref_key_subscribe_topic_comment));
        if (topicCommentPref != null) {
            // Same comparison for the comment topic.
            if (FcmPreferenceHelper.getInstance(getActivity()).hasSubscriptionArnTopicComment() && !topicCommentPref.isChecked()) {
                AmazonSnsRegisterTask.taskForTopicComment(getActivity(), false, null).runOnSerialExecutor();
            } else if (!FcmPreferenceHelper.getInstance(getActivity()).hasSubscriptionArnTopicComment() && topicCommentPref.isChecked()) {
                AmazonSnsRegisterTask.taskForTopicComment(getActivity(), true, null).runOnSerialExecutor();
            }
        }

        final SwitchPreferenceCompat topicLocationPref = (SwitchPreferenceCompat) findPreference(getString(R.string.pref_key_subscribe_topic_location));
        if (topicLocationPref != null) {
            // Same comparison for the location topic, the last one synced.
            if (FcmPreferenceHelper.getInstance(getActivity()).hasSubscriptionArnTopicLocation() && !topicLocationPref.isChecked()) {
                AmazonSnsRegisterTask.taskForTopicLocation(getActivity(), false, null).runOnSerialExecutor();
            } else if (!FcmPreferenceHelper.getInstance(getActivity()).hasSubscriptionArnTopicLocation() && topicLocationPref.isChecked()) {
                AmazonSnsRegisterTask.taskForTopicLocation(getActivity(), true, null).runOnSerialExecutor();
            }
        }
    }
}
