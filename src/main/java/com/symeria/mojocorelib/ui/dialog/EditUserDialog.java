/*
 * Asks the user for a first and last name in a non-cancelable dialog and passes both to the host
 * activity through EditUserListener. onAttach picks up the listener when the host implements the
 * interface, and onDetach clears it. Confirm validates the inputs before calling the listener.
 */
package com.symeria.mojocorelib.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.symeria.mojocorelib.R;

public class EditUserDialog extends DialogFragment {

    private TextInputEditText firstNameInput;
    private TextInputEditText lastNameInput;

    private EditUserListener listener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_edit_user, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getDialog().setTitle("Update your display name");

        firstNameInput = (TextInputEditText) view.findViewById(R.id.et_user_first_name);
        lastNameInput = (TextInputEditText) view.findViewById(R.id.et_user_last_name);

        Button btnCancel = (Button) view.findViewById(R.id.btn_user_cancel);
        Button btnConfirm = (Button) view.findViewById(R.id.btn_user_confirm);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitName();
            }
        });
    }

    private void submitName() {
        // Clears errors from an earlier attempt so only the current validation result is shown.
        firstNameInput.setError(null);
        lastNameInput.setError(null);

        String firstName = firstNameInput.getText().toString();
        String lastName = lastNameInput.getText().toString();

        // Both fields are required; if either is empty, both get an error message and nothing is
        // sent.
        if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName)) {
            firstNameInput.setError("Please enter your first name");
            lastNameInput.setError("Please enter your last name");
            return;
        }

        // Without a listening host the dialog stays open after a valid entry, since dismiss is
        // only called after the callback.
        if (listener != null) {
            listener.onUserNameUpdated(firstName, lastName);
            dismiss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.AppTheme_Dialog_Category);
        // Back presses and outside touches do not close it, so only the two buttons end the
        // dialog.
        setCancelable(false);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof EditUserListener) {
            this.listener = (EditUserListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    /**
     * Implemented by the host activity to receive the entered first and last name.
     */
    public interface EditUserListener {
        void onUserNameUpdated(String firstName, String lastName);
    }
}
