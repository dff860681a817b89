/*
 * Single-method callback that receives a result as a string.
 */
package auth;

public interface ResultCallback {

    void onResult(String result);
}
