// Stand-in for a custom dialog library's listener (not served by any registry here)
package com.androidsx.rateme;

import android.os.Parcelable;

/** Travels in the dialog's arguments, hence Parcelable. */
public interface OnCostumDialogListener extends Parcelable {
    /** Negative button clicked. */
    void onNegativeClick();

    /** Dialog dismissed. */
    void onClose();

    /** Positive button clicked. */
    void onPositiveClick();
}
