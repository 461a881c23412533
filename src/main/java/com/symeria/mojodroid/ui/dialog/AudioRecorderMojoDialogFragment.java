/*
 * Extends the core audio recorder dialog so that a finished recording is stored by running
 * AddMojoMediaTask. Once that task reports success, the inherited listener, when set, is told a
 * clip was added and the dialog closes.
 */
package com.symeria.mojodroid.ui.dialog;

import com.symeria.athena.tasks.callbacks.SimpleTaskCallback;
import com.symeria.mojocorelib.data.model.MojoMediaDto;
import com.symeria.mojocorelib.ui.dialog.AudioRecorderDialogFragment;
import com.symeria.mojodroid.data.tasks.mojomedia.AddMojoMediaTask;

public class AudioRecorderMojoDialogFragment extends AudioRecorderDialogFragment {

	public static AudioRecorderMojoDialogFragment newDialog() {
		return new AudioRecorderMojoDialogFragment();
	}

	@Override
	protected void addToPost(MojoMediaDto audioMedia) {
		new AddMojoMediaTask(getActivity(), audioMedia, new SimpleTaskCallback() {
			@Override
			public void onTaskSuccess(Object result) {
				notifyAudioAdded((MojoMediaDto) result);
			}

			public void notifyAudioAdded(MojoMediaDto addedAudio) {
				if (listener != null) {
					listener.onAudioAdded();
				}
				dismiss();
			}
		}).run();
	}

}
