package pool;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/** A pool of arrays: get takes one out that is long enough, put gives one back. */
public class BytePool {

    private final List<Object> arrays = new ArrayList<>();

    public synchronized Object get(int size, Class<?> arrayClass) {
        for (int i = 0; i < arrays.size(); i++) {
            Object array = arrays.get(i);
            // First fit: the array handed out may be longer than size, so callers track the length
            // they need.
            if (arrayClass.isInstance(array) && Array.getLength(array) >= size) {
                return arrays.remove(i);
            }
        }
        // On a miss the new array has exactly size elements and joins the pool only through put.
        return Array.newInstance(arrayClass.getComponentType(), size);
    }

    public synchronized void put(Object array) {
        arrays.add(array);
    }
}
