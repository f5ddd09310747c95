/*
 * Fixed-length int sequence that wraps the given array without copying it and compares, hashes and
 * prints by element values. Serialization goes through writeReplace and readResolve. writeReplace
 * writes only the used elements, and readResolve maps a deserialized empty array onto the shared
 * EMPTY.
 */
package unnamed;

import java.io.Serializable;
import java.util.Arrays;

public final class ImmutableIntArray implements Serializable {
    public static final ImmutableIntArray EMPTY = new ImmutableIntArray(new int[0]);

    public final int[] values;
    public final int length;

    public ImmutableIntArray(int[] values) {
        this.values = values;
        this.length = values.length;
    }

    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof ImmutableIntArray)) {
            return false;
        }

        ImmutableIntArray that = (ImmutableIntArray) o;
        if (that.length != this.length) {
            return false;
        }

        // Lengths are compared first. Each position is then read after an index check against that
        // array's own length, and the first differing value returns false.
        for (int i = 0; i < this.length; i++) {
            Checks.checkElementIndex(i, this.length);
            int lhs = this.values[i];
            Checks.checkElementIndex(i, that.length);
            int rhs = that.values[i];
            if (lhs != rhs) {
                return false;
            }
        }

        return true;
    }

    public final int hashCode() {
        int hash = 1;
        for (int i = 0; i < this.length; i++) {
            // For [1, 2] the hash goes from 1 to 32 to 994, the same result Arrays.hashCode gives
            // for an int array.
            hash = (hash * 31) + this.values[i];
        }
        return hash;
    }

    public Object readResolve() {
        if (this.length == 0) {
            return EMPTY;
        }
        return this;
    }

    public final String toString() {
        int i = this.length;
        if (i == 0) {
            return "[]";
        }

        StringBuilder sb = new StringBuilder(i * 5);
        sb.append('[');
        sb.append(this.values[0]);
        for (int i2 = 1; i2 < i; i2++) {
            sb.append(", ");
            sb.append(this.values[i2]);
        }
        sb.append(']');
        return sb.toString();
    }

    public Object writeReplace() {
        int length2 = this.values.length;
        int i = this.length;
        // A shorter copy is written only when length is below the backing array's size; otherwise
        // this object is written as is.
        if (i < length2) {
            return new ImmutableIntArray(Arrays.copyOfRange(this.values, 0, i));
        }
        return this;
    }
}
