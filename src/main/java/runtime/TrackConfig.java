/*
 * Track configuration class with no fields, passed on by reference.
 */
package runtime;

public class TrackConfig {
}
