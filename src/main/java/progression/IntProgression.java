/*
 * Arithmetic int sequence from first by step. last is the last element that the step really
 * reaches, so that IntProgressionIterator, which stops when its value equals last, ends: 1..10
 * step 3 keeps 10, 1..9 step 3 stores 7.
 */
package progression;

import java.util.Iterator;

public class IntProgression implements Iterable {
    public final int first;
    public final int last;
    public final int step;

    public IntProgression(final int first, final int last, final int step) {
        this.first = first;
        this.step = step;
        this.last = lastReached(first, last, step);
    }

    private static int lastReached(final int first, final int last, final int step) {
        // The distance is taken in long so that it cannot overflow; an empty sequence keeps its
        // bounds.
        if (step > 0 ? first >= last : first <= last) {
            return last;
        }
        final long distance = (long) last - first;
        return (int) (last - distance % step);
    }

    public boolean isEmpty() {
        return this.step > 0 ? this.first > this.last : this.first < this.last;
    }

    @Override
    public Iterator iterator() {
        return new IntProgressionIterator(this.first, this.last, this.step);
    }
}
