/*
 * Placeholder fragment that inflates layout_test and shows the label given to newInstance in its
 * text1 view.
 */
package com.symeria.mojodroid.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.symeria.mojocorelib.ui.fragment.BaseFragment;
import com.symeria.mojodroid.R;

public class TestFragment extends BaseFragment {
    private static final String ARG_LABEL = "arg.label";

    /**
     * A public no-argument constructor lets the framework recreate the fragment.
     */
    public TestFragment() {
    }

    /**
     * The label goes into the arguments Bundle, so it is restored when the framework recreates the
     * fragment.
     */
    public static TestFragment newInstance(String label) {
        TestFragment tf = new TestFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_LABEL, label);

        tf.setArguments(bundle);
        return tf;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Passing false for attachToRoot leaves it to the fragment machinery to add the view to
        // the container.
        return inflater.inflate(R.layout.layout_test, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView tv = (TextView) view.findViewById(android.R.id.text1);
        // Without a label argument, text1 keeps whatever text the layout gives it.
        if (getArguments() != null && getArguments().containsKey(ARG_LABEL)) {
            tv.setText(getArguments().getString(ARG_LABEL));
        }
    }

    @Override
    protected boolean hasBroadcasts() {
        return false;
    }
}
