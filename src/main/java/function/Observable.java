/*
 * Marker interface with no methods, for the source a DataSource transforms.
 */
package function;

public interface Observable {
}
