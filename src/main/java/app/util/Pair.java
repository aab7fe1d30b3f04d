/*
 * An immutable two-slot value whose slots are stored under the generic types F and S. It has value
 * equality, a matching hash and a readable string form.
 */
package app.util;

import android.graphics.Rect;

import androidx.core.util.ObjectsCompat;


/**
 * Pair whose constructor takes two Rect values; equality compares both slots with
 * ObjectsCompat.equals, so nulls are handled by that helper.
 */
public final class Pair<F, S> {
    public final F first;
    public final S second;

    @Override
    public final boolean equals(Object o) {
        // Anything that is not a Pair, null included, is unequal. The type parameters are not
        // compared, only the slot values.
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair pair = (Pair) o;
        return ObjectsCompat.equals(pair.first, this.first) && ObjectsCompat.equals(pair.second, this.second);
    }

    @Override
    public final String toString() {
        return "Pair{" + this.first + " " + this.second + "}";
    }

    public Pair(Rect rect, Rect rect2) {
        // The casts are unchecked, so a mismatched F or S shows up as a ClassCastException where
        // the slot is read.
        this.first = (F) rect;
        this.second = (S) rect2;
    }

    @Override
    public final int hashCode() {
        int secondHash = 0;
        int firstHash = this.first == null ? 0 : this.first.hashCode();
        if (this.second != null) {
            secondHash = this.second.hashCode();
        }
        // The XOR of the two slot hashes, with a null slot counting as 0, so equal pairs get equal
        // hashes as equals requires.
        return firstHash ^ secondHash;
    }
}
