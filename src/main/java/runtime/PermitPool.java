/*
 * A Semaphore with a fixed starting permit count and nothing added.
 */
package runtime;

import java.util.concurrent.Semaphore;

public class PermitPool extends Semaphore {

    public PermitPool(int permits) {
        super(permits);
    }
}
