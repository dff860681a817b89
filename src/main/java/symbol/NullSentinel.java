/*
 * Empty marker class whose instance EmptyState.NULL stands for null.
 */
package symbol;

public class NullSentinel {
}
