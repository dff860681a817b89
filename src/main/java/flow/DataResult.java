/*
 * Marker interface with no methods, for the data a DataSource returns.
 */
package flow;

public interface DataResult {
}
