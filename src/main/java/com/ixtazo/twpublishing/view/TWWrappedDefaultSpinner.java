package com.ixtazo.twpublishing.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;

/**
 * This class represents a wrapped default android spinner that also notifies its listener when the same element
 * is selected again, the default element included
 */
public class TWWrappedDefaultSpinner extends Spinner {

    private static final String TAG = "TWWrappedDefaultSpinner";

    public TWWrappedDefaultSpinner(Context context) {
        super(context);
    }

    public TWWrappedDefaultSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TWWrappedDefaultSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Interface definition for a callback to be invoked when same item is selected
     */
    public interface ExtendedOnItemSelectedListener extends AdapterView.OnItemSelectedListener {
        /**
         * Callback method to be invoked when same item have been selected and setSelection have been called
         *
         * @param position The position of the view in the adapter.
         */
        void onSameItemSelected(int position);
    }

    /**
     * Sets the view's selected position to the specified value
     *
     * @param position The position to select
     * @param animate Whether to animate to the new value
     */
    @Override
    public void setSelection(int position, boolean animate) {
        // The current position must be read before super.setSelection, which updates it.
        // Afterwards the comparison would always match.
        boolean sameSelected;

        // Check if same item is selected
        if (position == getSelectedItemPosition()) {
            sameSelected = true;
        } else {
            sameSelected = false;
        }

        // Call to super method
        super.setSelection(position, animate);

        // Notify that same position have been selected
        if (sameSelected) {
            // A plain Spinner does not notify its listener when the already-selected position is
            // set again. This path supplies that notification.
            if (getOnItemSelectedListener() instanceof ExtendedOnItemSelectedListener) {
                ((ExtendedOnItemSelectedListener)getOnItemSelectedListener()).onSameItemSelected(position);
            } else {
                // A listener without the extended interface gets onItemSelected again for the same
                // position, so it cannot tell a repeat from a change. A listener must be set
                // before a repeat selection.
                getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
            }
        }
    }

    /**
     * Sets the view's selected position to the specified value
     *
     * @param position The position to select
     */
    @Override
    public void setSelection(int position) {
        // As in the animated overload, capture the position before super changes it.
        boolean sameSelected;

        // Check if same item is selected
        if (position == getSelectedItemPosition()) {
            sameSelected = true;
        } else {
            sameSelected = false;
        }

        // Call to super method
        super.setSelection(position);

        // Notify that same position have been selected
        if (sameSelected) {
            if (getOnItemSelectedListener() instanceof ExtendedOnItemSelectedListener) {
                ((ExtendedOnItemSelectedListener)getOnItemSelectedListener()).onSameItemSelected(position);
            } else {
                // Repeat selections reach plain listeners as another onItemSelected with unchanged
                // position and id.
                getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
            }
        }
    }
}
