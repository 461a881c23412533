/*
 * Postpones autocomplete filtering until typing pauses, and shows an optional progress bar while
 * it waits. Each call to performFiltering replaces any pending filter message on the handler, so
 * only the latest text is filtered once the delay passes. onFilterComplete then hides the
 * indicator again.
 */
package com.symeria.mojocorelib.ui.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

public class DelayedAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    /**
     * Delay in milliseconds from the last filter request to the actual filtering;
     * setAutoCompleteDelay affects only later requests.
     */
    private int autoCompleteDelay = 750;
    private ProgressBar loadingIndicator;
    /**
     * Handler tied to the looper of the thread that builds the view. When the delayed message
     * fires, it runs the parent class's filtering with the queued text and the message's arg1,
     * which obtainMessage(what, obj) leaves at 0.
     */
    private final Handler delayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DelayedAutoCompleteTextView.super.performFiltering((CharSequence) msg.obj, msg.arg1);
        }
    };

    public DelayedAutoCompleteTextView(Context context) {
        super(context);
    }

    public DelayedAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DelayedAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setLoadingIndicator(ProgressBar loadingIndicator) {
        this.loadingIndicator = loadingIndicator;
    }

    public void setAutoCompleteDelay(int autoCompleteDelay) {
        this.autoCompleteDelay = autoCompleteDelay;
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.VISIBLE);
        }
        // Removing the pending message debounces input: typing a, ab and abc within 750 ms filters
        // only abc, 750 ms after the last key.
        delayHandler.removeMessages(100);
        delayHandler.sendMessageDelayed(delayHandler.obtainMessage(100, text), autoCompleteDelay);
    }

    @Override
    public void onFilterComplete(int count) {
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.GONE);
        }
        super.onFilterComplete(count);
    }
}
