/*
 * Holds one effect applied over a time span as four ints, and lets it pass through an Android
 * Parcel.
 */
package com.movie.effect.videoeditor.data.model

import android.os.Parcel
import android.os.Parcelable

data class EffectEdit(var res:Int, var color:Int, var timeStart:Int, var timeEnd:Int) : Parcelable {
    /**
     * Reads the fields in the same order that writeToParcel writes them; changing one order
     * without the other would swap values.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt()
    ) {
    }

    /**
     * Returns a new instance with the same field values, so changes to the copy leave this one as
     * it was.
     */
    fun copyObject(): EffectEdit {
        return EffectEdit(res, color, timeStart, timeEnd)
    }


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(res)
        parcel.writeInt(color)
        parcel.writeInt(timeStart)
        parcel.writeInt(timeEnd)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so that Android finds it as the Parcelable factory.
     */
    companion object CREATOR : Parcelable.Creator<EffectEdit> {
        override fun createFromParcel(parcel: Parcel): EffectEdit {
            return EffectEdit(parcel)
        }

        override fun newArray(size: Int): Array<EffectEdit?> {
            return arrayOfNulls(size)
        }
    }
}
