/*
 * Closed int range with equality and hashing based only on first and last, where every empty range
 * counts as one value.
 */
package progression;

public final class IntRange extends IntProgression {
    public static final IntRange EMPTY = new IntRange(1, 0, 1);

    public IntRange(final int first, final int last, final int step) {
        super(first, last, step);
    }

    @Override
    public final boolean equals(final Object o) {
        if (o instanceof IntRange) {
            final IntRange other = (IntRange) o;
            // Two empty ranges are equal whatever their bounds, so 5..2 equals 1..0; step is never
            // compared.
            if (!this.isEmpty() || !other.isEmpty()) {
                if (this.first != other.first || this.last != other.last) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        if (this.isEmpty()) {
            // A constant for every empty range keeps hashCode consistent with equals, which treats
            // all empty ranges as equal.
            return -1;
        }
        return this.first * 31 + this.last;
    }

    @Override
    public final boolean isEmpty() {
        return this.first > this.last;
    }

    @Override
    public final String toString() {
        return this.first + ".." + this.last;
    }
}
