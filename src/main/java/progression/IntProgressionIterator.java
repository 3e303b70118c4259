/*
 * Walks an arithmetic int sequence from first toward last by step, handing out boxed values
 * through the plain Iterator interface. The constructor decides once whether the sequence is empty
 * and seeds nextValue. Each next() returns the current value, then either adds step or, when that
 * value equals end, clears hasMore so that the following call throws.
 */
package progression;

import java.util.Iterator;
import java.util.NoSuchElementException;

import markers.IntIterable;

public final class IntProgressionIterator implements Iterator, IntIterable {
    public final int end;
    public final int step;
    public boolean hasMore;
    public int nextValue;

    public IntProgressionIterator(final int first, final int last, final int step) {
        this.step = step;
        this.end = last;
        this.hasMore = step > 0 ? first <= last : first >= last;
        // An empty sequence starts at last, so next() sees nextValue == end with hasMore false and
        // throws at once: first=1, last=0, step=1 gives that.
        this.nextValue = this.hasMore ? first : last;
    }

    @Override
    public final boolean hasNext() {
        return this.hasMore;
    }

    @Override
    public final Object next() {
        final int nextValue = this.nextValue;
        // Reaching end with hasMore still true yields end exactly once: for 1..3 step 1, the calls
        // return 1, 2, 3 and then throw.
        if (nextValue == this.end) {
            if (this.hasMore) {
                this.hasMore = false;
            } else {
                throw new NoSuchElementException();
            }
        } else {
            this.nextValue = this.step + nextValue;
        }
        return nextValue;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
