/*
 * Immutable Observable that pairs another observable with the continuation for its completion,
 * keeping both references as given.
 */
package update;

import coroutine.Continuation;
import function.Observable;

public class RequestWrapper implements Observable {

    public final Observable source;
    public final Continuation completion;

    public RequestWrapper(Observable source, Continuation completion) {
        this.source = source;
        this.completion = completion;
    }
}
