/*
 * Shows a themed dialog listing every EncodingType value and passes the tapped one to a
 * VideoConfigCallback before closing. onCreateDialog supplies the Dialog, onCreateView inflates
 * its layout, and onViewCreated fills the list and wires clicks to selectEncoding. The callback is
 * a plain field set by setCallback, so a dialog the system recreates has none until it is set
 * again.
 */
package com.symeria.mojocorelib.videos.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.symeria.mojocorelib.R;
import com.symeria.mojocorelib.videos.compression.EncodingType;

public class VideoConfigDialog extends DialogFragment {
    private ArrayAdapter<EncodingType> adapter;

    public interface VideoConfigCallback {
        void onEncodingSelected(EncodingType encoding);
    }
    private VideoConfigCallback callback;

    @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_video_config_select, container, false);
    }

    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().setTitle("Select size");
        // The layout must contain a ListView with the id android.R.id.list.
        ListView listView = (ListView) view.findViewById(android.R.id.list);
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);
        // Rows follow the declaration order of values(), so a clicked position maps straight to
        // its enum constant.
        adapter.addAll(EncodingType.values());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectEncoding(position);
            }
        });
    }

    /**
     * The dialog is dismissed even when no callback is set, so the choice is then dropped.
     */
    private void selectEncoding(int position) {
        if (callback != null) {
            callback.onEncodingSelected(adapter.getItem(position));
        }
        dismiss();
    }

    @NonNull @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The setTitle call in onViewCreated shows only because this theme gives the dialog a
        // title area.
        return new Dialog(getActivity(), R.style.AppTheme_Dialog_WithTitle);
    }

    public void setCallback(VideoConfigCallback callback) {
        this.callback = callback;
    }
}
