package com.ixbezo.mobilesecurity.views;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A spinner with a message, shown while something loads.
 */
public class LoadingDialog extends ProgressDialog {
    public LoadingDialog(Context context, String message) {
        super(context);
        setMessage(message);
        setCancelable(false);
    }
}
