/*
 * Callback that reports which view was toggled, together with its new checked state.
 */
package com.ixbezo.mobilesecurity.callback;

import android.view.View;

public interface ViewCheckCallback {
    void onViewToggled(View view, boolean isChecked);
}
