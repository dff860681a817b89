package flow;

import flowinternal.EmptyState;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds a state for compare-and-set updates. A null state is stored as EmptyState.NULL, which
 * getValue turns back into null.
 */
public class StateHolder extends AtomicReference<Object> {

    public StateHolder(Object initial) {
        // Null is stored as the single sentinel, so the held value is never null.
        super(initial == null ? EmptyState.NULL : initial);
    }

    public Object getValue() {
        Object value = get();
        // get() still returns the sentinel itself; only getValue turns it back into null.
        return value == EmptyState.NULL ? null : value;
    }
}
