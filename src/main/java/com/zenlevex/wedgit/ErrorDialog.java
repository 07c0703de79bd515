package com.zenlevex.wedgit;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.zenlevex.R;

public class ErrorDialog extends Dialog {
    public static ErrorDialog instance = null;
    private final Context mContext;

    public ErrorDialog(@NonNull Context context) {
        super(context,R.style.CustomDialog);
        mContext = context;
    }

    /**
     * Returns one shared dialog for the calling screen. A dialog shows in the window of the screen
     * it was made for, so a call from another screen replaces it with one made for that screen.
     */
    public static ErrorDialog getInstance(Context context){

        if (instance == null || instance.mContext != context) {
            synchronized (ErrorDialog.class) {
                if (instance == null || instance.mContext != context) {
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
