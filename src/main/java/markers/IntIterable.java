package markers;

/**
 * Marks an iterator over int values.
 */
public interface IntIterable {
}
