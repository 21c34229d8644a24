// Stand-in for a custom dialog library's dialog and its builder (not served by any registry here)
package com.androidsx.rateme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;

/** Title, HTML message and two coloured buttons; clicks and dismissal go to the listener. */
public class CustomDialog extends DialogFragment {
    private OnCostumDialogListener listener() {
        return getArguments().getParcelable("listener");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setMessage(Html.fromHtml(args.getString("message")))
                .setPositiveButton(args.getString("positive"), (dialog, which) -> listener().onPositiveClick())
                .setNegativeButton(args.getString("negative"), (dialog, which) -> listener().onNegativeClick())
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundColor(getArguments().getInt("positiveColor"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getArguments().getInt("positiveTextColor"));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getArguments().getInt("negativeTextColor"));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        listener().onClose();
    }

    public static class Builder {
        private final Bundle args = new Bundle();

        public Builder(String message, String title) {
            args.putString("message", message);
            args.putString("title", title);
        }

        /** Positive button colour. */
        public Builder setPositiveButtonColor(int color) {
            args.putInt("positiveColor", color);
            return this;
        }

        /** Negative button text colour. */
        public Builder setNegativeButtonTextColor(int color) {
            args.putInt("negativeTextColor", color);
            return this;
        }

        /** Positive button text colour. */
        public Builder setPositiveButtonTextColor(int color) {
            args.putInt("positiveTextColor", color);
            return this;
        }

        /** Positive button text. */
        public Builder setPositiveButtonText(String text) {
            args.putString("positive", text);
            return this;
        }

        /** Negative button text. */
        public Builder setNegativeButtonText(String text) {
            args.putString("negative", text);
            return this;
        }

        public Builder setListener(OnCostumDialogListener listener) {
            args.putParcelable("listener", listener);
            return this;
        }

        public CustomDialog build() {
            CustomDialog dialog = new CustomDialog();
            dialog.setArguments(args);
            return dialog;
        }
    }
}
