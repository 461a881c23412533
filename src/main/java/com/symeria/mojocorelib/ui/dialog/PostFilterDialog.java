/*
 * Lets the user pick one of four post filters, shown as radio buttons labelled with per-status
 * counts. newInstance packs the current filter and a status-to-count map into the arguments.
 * onViewCreated builds the labels and checks the current filter's button, and the first selection
 * change broadcasts the chosen filter and closes the dialog.
 */
package com.symeria.mojocorelib.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.symeria.mojocorelib.R;
import com.symeria.mojocorelib.util.Broadcaster;

import java.util.HashMap;

public class PostFilterDialog extends DialogFragment implements RadioGroup.OnCheckedChangeListener {

    /**
     * Filter codes stored in the arguments and broadcast as the selection.
     */
    public static final int FILTER_ALL = 0;
    public static final int FILTER_DRAFT = 1;
    public static final int FILTER_UPLOADED = 2;
    public static final int FILTER_TRASHED = 3;

    private int selectedFilter;

    public static PostFilterDialog newInstance(int selectedFilter, HashMap<String, Integer> countMap) {
        Bundle args = new Bundle();
        args.putInt("com.symeria.mojocorelib.extra.filter_posts", selectedFilter);
        args.putSerializable("com.symeria.mojocorelib.extra.filter_counts", countMap);

        PostFilterDialog dialog = new PostFilterDialog();
        dialog.setArguments(args);

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_post_filter, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getDialog().setTitle("Select filter");

        // A missing argument defaults to FILTER_ALL.
        this.selectedFilter = getArguments().getInt("com.symeria.mojocorelib.extra.filter_posts", FILTER_ALL);
        HashMap<String, Integer> countMap = (HashMap<String, Integer>) getArguments().getSerializable("com.symeria.mojocorelib.extra.filter_counts");

        RadioGroup rg = (RadioGroup) view.findViewById(R.id.radio_group_filters);

        RadioButton btnAll = (RadioButton) view.findViewById(R.id.btn_filter_all);
        RadioButton btnDraft = (RadioButton) view.findViewById(R.id.btn_filter_draft);
        RadioButton btnUpload = (RadioButton) view.findViewById(R.id.btn_filter_upload);
        RadioButton btnTrash = (RadioButton) view.findViewById(R.id.btn_filter_trash);

        // Without a count map, the button labels keep the layout's text.
        if (countMap != null) {
            int allCount = 0;
            // All sums every status except trash. Example: draft 3, publish 2, private 1 and trash
            // 4 give All 6, Uploaded 3, Draft 3 and Trashed 4.
            for (String key : countMap.keySet()) {
                if (!key.equals("trash")) {
                    allCount += countFor(countMap, key);
                }
            }

            btnAll.setText(getString(R.string.post_filter_all, allCount));
            // Uploaded groups published, private and upload-with-error posts.
            int uploadCount = countFor(countMap, "publish") + countFor(countMap, "private") + countFor(countMap, "upload_with_error");
            btnUpload.setText(getString(R.string.post_filter_uploaded, uploadCount));
            btnDraft.setText(getString(R.string.post_filter_draft, countFor(countMap, "draft")));
            btnTrash.setText(getString(R.string.post_filter_trashed, countFor(countMap, "trash")));
        }

        switch (this.selectedFilter) {
            case FILTER_DRAFT:
                btnDraft.setChecked(true);
                break;

            case FILTER_UPLOADED:
                btnUpload.setChecked(true);
                break;

            case FILTER_TRASHED:
                btnTrash.setChecked(true);
                break;

            // Any unknown code checks the All button.
            default:
            case FILTER_ALL:
                btnAll.setChecked(true);
                break;

        }

        // The listener is attached after the initial check, so preselecting a button does not
        // broadcast the filter and close the dialog.
        rg.setOnCheckedChangeListener(this);
    }

    /**
     * A status missing from the map counts as 0.
     */
    private int countFor(HashMap<String, Integer> countMap, String status) {
        return countMap.containsKey(status) ? countMap.get(status) : 0;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any id other than the three named buttons maps to FILTER_ALL.
        if (checkedId == R.id.btn_filter_draft) {
            this.selectedFilter = FILTER_DRAFT;

        } else if (checkedId == R.id.btn_filter_upload) {
            this.selectedFilter = FILTER_UPLOADED;

        } else if (checkedId == R.id.btn_filter_trash) {
            this.selectedFilter = FILTER_TRASHED;

        } else {
            this.selectedFilter = FILTER_ALL;
        }

        // broadcast selected filter and dismiss this dialog
        Broadcaster.broadcastPostFilterSelected(getContext(), this.selectedFilter);
        getDialog().dismiss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), R.style.AppTheme_Dialog_Category);
    }
}
