/*
 * Wraps a deferred gravity update of one EditText in a Runnable, so it can be queued now and
 * applied later by the stored watcher.
 */
package com.evlavan.SmartCalculator.fragment;

import android.text.TextWatcher;
import android.widget.EditText;

// kind 0 runs the DataStorageFragment watcher's update, any other kind the FormationFragment one.
public final class TextUpdateRunnable implements Runnable {
    public final int kind;
    public final EditText text;
    public final TextWatcher watcher;

    public TextUpdateRunnable(TextWatcher watcher, EditText text, int kind) {
        this.kind = kind;
        this.watcher = watcher;
        this.text = text;
    }

    @Override public final void run() {
        switch (kind) {
            // Kind and watcher class must agree when constructing: a mismatched pair fails here
            // with a ClassCastException when the runnable runs, not when it is created.
            case 0: ((DataStorageFragment.DataStorageTextWatcher) watcher).updateGravityIfNotUpdating(text); break;
            default: ((FormationFragment.FormationTextWatcher) watcher).applyGravity(text); break;
        }
    }
}
