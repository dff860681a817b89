/*
 * Connection state for errors, adding nothing beyond the inherited version.
 */
package store;

public class ErrorState extends ConnectionState {

    public ErrorState(int version) {
        super(version);
    }
}
