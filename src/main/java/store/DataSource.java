/*
 * Store that transforms an observable under a continuation and returns its data.
 */
package store;

import coroutine.Continuation;
import flow.DataResult;
import function.Observable;

public interface DataSource {

    Object transform(Observable source, Continuation continuation);

    DataResult getData();
}
