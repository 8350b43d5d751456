/*
 * Same spinner as ProgressBarDialogFragment without its caption: it inflates the parent's layout
 * and hides the title view, so the cancel behaviour and window styling come unchanged from the
 * parent.
 */
package com.brarovex.speaker.trevolo.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brarovex.speaker.trevolo.R;

/**
 * The spinner without text (shown while saving). Back cancels it; only that user cancel reaches
 * the listener, a dismiss by the screen does not.
 */
public class ProgressBarDialogNoTextFragment extends ProgressBarDialogFragment {

    /**
     * Adds no methods; it only gives callers a listener type named for this dialog that the parent
     * constructor still accepts.
     */
    public interface NoticeDialogListener extends ProgressBarDialogFragment.NoticeDialogListener {
    }

    /** For the system's recreation of a shown dialog; without a listener onCreateDialog closes it. */
    public ProgressBarDialogNoTextFragment() {
    }

    public ProgressBarDialogNoTextFragment(NoticeDialogListener noticeDialogListener) {
        super(noticeDialogListener);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // GONE rather than INVISIBLE, so the hidden caption takes no space and the spinner is laid
        // out on its own.
        view.findViewById(R.id.tx_title).setVisibility(View.GONE);
        return view;
    }
}
