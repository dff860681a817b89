/*
 * Singleton connection state with version 0, so INSTANCE is the only one.
 */
package store;

public class InitialState extends ConnectionState {

    public static final InitialState INSTANCE = new InitialState();

    private InitialState() {
        super(0);
    }
}
