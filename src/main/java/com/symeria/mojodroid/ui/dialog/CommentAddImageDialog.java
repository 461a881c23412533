/*
 * A themed dialog with two buttons, take a picture and attach a picture, whose clicks both go to
 * one listener supplied by the host.
 */
package com.symeria.mojodroid.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.symeria.mojodroid.R;

public class CommentAddImageDialog extends DialogFragment {

    private View.OnClickListener clickListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_comment_add_image, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button takePicBtn = (Button) view.findViewById(R.id.btn_comment_take_picture);
        // The listener is read when the view is built, so setClickListener must be called before
        // that; both buttons share it, so it has to tell them apart by view id.
        takePicBtn.setOnClickListener(clickListener);

        Button attachPicBtn = (Button) view.findViewById(R.id.btn_comment_attach_picture);
        attachPicBtn.setOnClickListener(clickListener);
    }

    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The custom dialog style replaces the default dialog frame.
        return new Dialog(getActivity(), R.style.AppTheme_Dialog);
    }

}
