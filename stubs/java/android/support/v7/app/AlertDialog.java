// Stand-in for the support library's AlertDialog (not on Maven Central): only the members this app calls.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {
    protected AlertDialog(Context context) {
        super(context);
    }

    /** The dialog's parameters, as the app reads and writes them through Builder.a. */
    public static class Params {
        public Context a;
        public CharSequence f;
        public CharSequence message;
        public View view;
        public DialogInterface.OnClickListener positiveListener;
        public DialogInterface.OnClickListener negativeListener;
        public DialogInterface.OnCancelListener cancelListener;
    }

    public static class Builder {
        public final Params a = new Params();

        public Builder(Context context) {
            a.a = context;
        }

        /** Sets the message. */
        public Builder b(CharSequence message) {
            a.message = message;
            return this;
        }

        /** Sets the positive (OK) button's listener. */
        public Builder a(DialogInterface.OnClickListener listener) {
            a.positiveListener = listener;
            return this;
        }

        /** Sets the negative (Cancel) button's listener. */
        public Builder b(DialogInterface.OnClickListener listener) {
            a.negativeListener = listener;
            return this;
        }

        /** Sets a custom view. */
        public Builder a(View view) {
            a.view = view;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            a.cancelListener = listener;
            return this;
        }

        /** Creates the dialog. */
        public AlertDialog a() {
            AlertDialog dialog = new AlertDialog(a.a);
            if (a.f != null) {
                dialog.setTitle(a.f);
            }
            if (a.message != null) {
                dialog.setMessage(a.message);
            }
            if (a.view != null) {
                dialog.setView(a.view);
            }
            if (a.positiveListener != null) {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                        a.a.getText(android.R.string.ok), a.positiveListener);
            }
            if (a.negativeListener != null) {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        a.a.getText(android.R.string.cancel), a.negativeListener);
            }
            dialog.setCancelable(true);
            dialog.setOnCancelListener(a.cancelListener);
            return dialog;
        }
    }
}
