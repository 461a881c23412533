/*
 * Shows a themed dialog with an add-image button and an add-video button that report to one
 * caller-supplied click listener. The listener is only read in onViewCreated, so setClickListener
 * must be called before the dialog's view is created, or the buttons get no handler.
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

import com.symeria.mojocorelib.R;

/**
 *  Add new media dialog, offering an image or a video button
 */
public class AddNewMediaDialog extends DialogFragment {

    private View.OnClickListener clickListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_add_media, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both buttons share one listener, which gets the clicked view and can tell the two apart
        // by its id.
        view.findViewById(R.id.btn_media_add_image).setOnClickListener(clickListener);
        view.findViewById(R.id.btn_media_add_video).setOnClickListener(clickListener);
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The fragment's inflated layout becomes the content of this plain, themed Dialog.
        return new Dialog(getActivity(), R.style.AppTheme_Dialog);
    }
}
