/*
 * Checks that IntRange and IntProgression step from first toward last, stop at the last element
 * reached without passing the bound, and end with NoSuchElementException. It also checks that
 * empty ranges equal each other and hash alike, and that toString gives "first..last".
 */
package progression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;

public class IntRangeTest {

    /**
     * Collects a progression's elements in iteration order so whole sequences compare as lists.
     */
    private static List<Object> walk(Iterable progression) {
        List<Object> out = new ArrayList<>();
        for (Object value : progression) out.add(value);
        return out;
    }

    @Test
    public void rangesIterateToTheLastReachedElementAndCompareByBounds() {
        Iterator it = new IntRange(1, 3, 1).iterator();
        assertEquals(Arrays.asList(1, 2, 3), Arrays.asList(it.next(), it.next(), it.next()));
        assertFalse(it.hasNext());
        try {
            it.next();
            fail("iterated past the end");
        } catch (NoSuchElementException expected) {
        }
        // From 1, step 3 reaches 10 exactly, so the bound is included.
        assertEquals(Arrays.asList(1, 4, 7, 10), walk(new IntProgression(1, 10, 3)));
        // After 7 comes 10, which is past 9, so 7 is the last element.
        assertEquals(Arrays.asList(1, 4, 7), walk(new IntProgression(1, 9, 3)));
        // A negative step counts down; after 4 comes 1, which is below 2, so iteration stops.
        assertEquals(Arrays.asList(10, 7, 4), walk(new IntProgression(10, 2, -3)));

        // A range whose first is above its last is empty, and empty ranges are equal whatever
        // their bounds.
        assertEquals(new IntRange(1, 0, 1), new IntRange(5, 2, 1));
        assertEquals(IntRange.EMPTY, new IntRange(5, 2, 1));
        assertEquals(IntRange.EMPTY.hashCode(), new IntRange(5, 2, 1).hashCode());
        assertNotEquals(new IntRange(1, 3, 1), new IntRange(1, 4, 1));
        assertEquals("1..3", new IntRange(1, 3, 1).toString());
    }
}
