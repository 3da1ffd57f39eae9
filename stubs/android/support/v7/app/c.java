// Stand-in for the support library's AlertDialog (shrunk name c) and its Builder (c.a) on the framework AlertDialog.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

    c(Context context) {
        super(context);
    }

    public static class a {
        private final Context context;
        private View view;
        private CharSequence message;
        private CharSequence positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;

        public a(Context context) {
            this.context = context;
        }

        public a a() {
            return this;
        }

        public a a(View view) {
            this.view = view;
            return this;
        }

        public a a(DialogInterface.OnClickListener listener) {
            positiveListener = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        public a b(CharSequence message) {
            this.message = message;
            return this;
        }

        public a b(DialogInterface.OnClickListener listener) {
            negativeListener = listener;
            return this;
        }

        public a b(int textRes, DialogInterface.OnClickListener listener) {
            positiveText = context.getText(textRes);
            positiveListener = listener;
            return this;
        }

        public c b() {
            c dialog = new c(context);
            if (view != null) {
                dialog.setView(view);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (positiveListener != null || positiveText != null) {
                dialog.setButton(BUTTON_POSITIVE,
                        positiveText != null ? positiveText : context.getText(android.R.string.ok), positiveListener);
            }
            if (negativeListener != null) {
                dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negativeListener);
            }
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
