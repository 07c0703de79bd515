package com.zenlevex.wedgit;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.zenlevex.R;

public class ErrorDialog extends Dialog {
    public static ErrorDialog instance = null;

    public ErrorDialog(@NonNull Context context) {
        super(context,R.style.CustomDialog);
    }

    /**
     * Returns one shared dialog. Only the first call's context is used, and later ones are ignored
     * while instance is set.
     */
    public static ErrorDialog getInstance(Context context){

        if (instance == null) {
            synchronized (ErrorDialog.class) {
                if (instance == null) {
                    instance = new ErrorDialog(context);
                }
            }
        }
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_err_dialog);
    }
}
