/*
 * Stand-in for appcompat's AlertDialog: real appcompat needs its own resources and R merged by the
 * Android Gradle plugin. This one hands on to the framework's AlertDialog.
 */
package androidx.appcompat.app;

import android.content.Context;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {
    protected AlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder {
        private final AlertDialog dialog;

        public Builder(Context context, int themeResId) {
            dialog = new AlertDialog(context, themeResId);
        }

        public Builder setView(View view) {
            dialog.setView(view);
            return this;
        }

        public AlertDialog create() {
            return dialog;
        }
    }
}
