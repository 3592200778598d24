// Stand-in for an internal type of the PSPDFKit PDF engine (com.pspdfkit.framework, not served): the
// note presenter's state, kept in the fragment's saved instance state.
package com.pspdfkit.framework;

import android.os.Parcel;
import android.os.Parcelable;

import com.pspdfkit.framework.NoteEditorContract.PresenterState;

public class NotePresenterState implements PresenterState, Parcelable {

    private final boolean styleBoxExpanded;

    public NotePresenterState(boolean styleBoxExpanded) {
        this.styleBoxExpanded = styleBoxExpanded;
    }

    @Override
    public boolean isStyleBoxExpanded() {
        return styleBoxExpanded;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(styleBoxExpanded ? 1 : 0);
    }

    public static final Creator<NotePresenterState> CREATOR = new Creator<NotePresenterState>() {
        @Override
        public NotePresenterState createFromParcel(Parcel in) {
            return new NotePresenterState(in.readInt() != 0);
        }

        @Override
        public NotePresenterState[] newArray(int size) {
            return new NotePresenterState[size];
        }
    };
}
