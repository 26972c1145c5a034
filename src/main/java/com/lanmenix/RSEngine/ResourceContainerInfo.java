/*
 * Describes one resource container as a file name, start offset and size; RSEngineRenderer
 * registers each of these with native code. It is Parcelable so arrays of it can travel in intents
 * and bundles. writeToParcel and the private parcel constructor must use the same field order:
 * string, offset, size.
 */
package com.lanmenix.RSEngine;

import android.os.Parcel;
import android.os.Parcelable;

public class ResourceContainerInfo implements Parcelable {
    private String mContainerFileName;
    private int mStartOffset;
    private int mSize;

    public ResourceContainerInfo(String resourceName, int startOffset, int size) {
        mContainerFileName = resourceName;
        mStartOffset = startOffset;
        mSize = size;
    }

    public String getContainerFileName() {
        return mContainerFileName;
    }

    public int getContainerStartOffset() {
        return mStartOffset;
    }

    public int getContainerSize() {
        return mSize;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel outParcel, int flags) {
        outParcel.writeString(mContainerFileName);
        outParcel.writeInt(mStartOffset);
        outParcel.writeInt(mSize);
    }

    /**
     * Android rebuilds instances from parcels through this static CREATOR field.
     */
    public static final Parcelable.Creator<ResourceContainerInfo> CREATOR = new Parcelable.Creator<ResourceContainerInfo>() {
        @Override
        public ResourceContainerInfo createFromParcel(Parcel parcel) {
            return new ResourceContainerInfo(parcel);
        }

        @Override
        public ResourceContainerInfo[] newArray(int i) {
            return new ResourceContainerInfo[i];
        }
    };

    /**
     * Reads fields in the order writeToParcel wrote them; changing one side without the other
     * misreads every field after the change.
     */
    private ResourceContainerInfo(Parcel parcel) {
        mContainerFileName = parcel.readString();
        mStartOffset = parcel.readInt();
        mSize = parcel.readInt();
    }
};
