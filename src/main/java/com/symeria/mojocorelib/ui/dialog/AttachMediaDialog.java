/*
 * Shows a themed dialog with two buttons, one for attaching media from the device and one from
 * mojo, both reporting to one caller-supplied click listener. The listener is only attached in
 * onViewCreated, so setClickListener must be called before the view is created.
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
 * A dialog for attaching media from the device or from mojo
 */
public class AttachMediaDialog extends DialogFragment {

    private View.OnClickListener clickListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_attach_media, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The same listener serves both buttons and receives the clicked view, so it tells device
        // from mojo by the view's id.
        view.findViewById(R.id.btn_media_attach_device).setOnClickListener(clickListener);
        view.findViewById(R.id.btn_media_attach_mojo).setOnClickListener(clickListener);
    }


    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The inflated fragment layout becomes the content of this themed Dialog.
        return new Dialog(getActivity(), R.style.AppTheme_Dialog);
    }
}
