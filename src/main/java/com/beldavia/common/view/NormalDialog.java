/*
 * Builds an AlertDialog from a title, a message and one or two buttons. The setters only store
 * values and create assembles the dialog, so every setter must run before create. Changing values
 * afterwards does not affect a dialog that has already been created.
 */
package com.beldavia.common.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 提示对话框
 */
public class NormalDialog {

    public static class Builder {
        private final Context context;
        private String title;
        private String msg;
        private String ok;
        private String cancel;
        /**
         * Defaults to the single-button dialog.
         */
        private int type = 1;
        private DialogInterface.OnClickListener okListener;
        private DialogInterface.OnClickListener cancelListener;

        public Builder(Context context) {
            this.context = context;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public void setOk(String ok) {
            this.ok = ok;
        }

        public void setCancel(String cancel) {
            this.cancel = cancel;
        }

        /**
         * @param type 1:只有确认按钮 2:确认和取消按钮
         */
        public void setType(int type) {
            this.type = type;
        }

        public void setOkListener(DialogInterface.OnClickListener okListener) {
            this.okListener = okListener;
        }

        public void setCancelListener(DialogInterface.OnClickListener cancelListener) {
            this.cancelListener = cancelListener;
        }

        public AlertDialog create() {
            // A null title, message or button text leaves that part out; clicking a button with a
            // null listener still dismisses the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(ok, okListener);
            // Any type other than 2 shows only the OK button; the cancel text and listener are
            // then ignored.
            if (type == 2) {
                builder.setNegativeButton(cancel, cancelListener);
            }
            // The dialog is created but not shown; the caller must call show().
            return builder.create();
        }
    }
}
