/*
 * Marker interface with no methods, passed to DataSource.transform with an observable.
 */
package coroutine;

public interface Continuation {
}
