/*
 * Shows an AlertDialog with a custom layout holding a message and two buttons. The positive button
 * runs the caller's listener and then closes the dialog, while the optional negative button only
 * closes it. The shorter overload passes null as the negative text, which hides that button.
 */
package com.zennemex.android.util;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zennemex.android.R;

public class Dialog {
    public interface OnClickListener {
        void onClickPositiveButton();
    }

    public static void show(Activity activity, String message, String buttonTextP, String buttonTextN, boolean cancellable, final OnClickListener listener) {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The root view is used only to supply layout params; false keeps the inflated view out of
        // the activity's own view tree.
        View dialogView = layoutInflater.inflate(R.layout.dialog, activity.findViewById(R.id.view_root), false);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogStyle);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        // When cancellable is false, neither Back nor a touch outside closes the dialog, so only a
        // button does.
        dialog.setCancelable(cancellable);

        TextView messageText = dialogView.findViewById(R.id.message_text);
        messageText.setText(message);

        Button positiveButton = dialogView.findViewById(R.id.positive_button);
        positiveButton.setText(buttonTextP);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener must not be null; it runs before the dialog is dismissed.
                listener.onClickPositiveButton();
                dialog.dismiss();
            }
        });
        Button negativeButton = dialogView.findViewById(R.id.negative_button);
        // GONE hides the negative button without leaving an empty space, so the positive button
        // stands alone.
        if (buttonTextN == null) {
            negativeButton.setVisibility(View.GONE);
        } else {
            negativeButton.setText(buttonTextN);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        }
        dialog.show();
    }

    public static void show(Activity activity, String message, String buttonTextP, boolean cancellable, OnClickListener listener) {
        show(activity, message, buttonTextP, null, cancellable, listener);
    }
}
