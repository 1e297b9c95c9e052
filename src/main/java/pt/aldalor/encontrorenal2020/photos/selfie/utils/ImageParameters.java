/*
 * Seven public fields go into a Parcel one after another and come back in the same order, so the
 * values survive the screen being destroyed and rebuilt. The private constructor reads exactly
 * what writeToParcel writes, and CREATOR is how the platform reaches that constructor.
 */
package pt.aldalor.encontrorenal2020.photos.selfie.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The camera screen's sizes and orientations, kept across recreation by TakeAPhoto.
 */
public class ImageParameters implements Parcelable {

    public boolean mIsPortrait;

    public int mDisplayOrientation;
    public int mLayoutOrientation;

    public int mCoverHeight;
    public int mCoverWidth;
    public int mPreviewHeight;
    public int mPreviewWidth;

    public ImageParameters() {
    }

    private ImageParameters(Parcel in) {
        // The portrait flag travels as one byte: 1 reads as true, and any other byte reads as
        // false.
        mIsPortrait = in.readByte() == 1;
        mDisplayOrientation = in.readInt();
        mLayoutOrientation = in.readInt();
        mCoverHeight = in.readInt();
        mCoverWidth = in.readInt();
        mPreviewHeight = in.readInt();
        mPreviewWidth = in.readInt();
    }

    /**
     * The write order must match the constructor's read order, field for field. A new field has to
     * be added at the same place in both, or every later field is read from the wrong bytes.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (mIsPortrait ? 1 : 0));
        dest.writeInt(mDisplayOrientation);
        dest.writeInt(mLayoutOrientation);
        dest.writeInt(mCoverHeight);
        dest.writeInt(mCoverWidth);
        dest.writeInt(mPreviewHeight);
        dest.writeInt(mPreviewWidth);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    /**
     * The platform finds this public static field by name to rebuild instances and to make typed
     * arrays of them.
     */
    public static final Creator<ImageParameters> CREATOR = new Creator<ImageParameters>() {
        @Override
        public ImageParameters createFromParcel(Parcel source) {
            return new ImageParameters(source);
        }

        @Override
        public ImageParameters[] newArray(int size) {
            return new ImageParameters[size];
        }
    };
}
