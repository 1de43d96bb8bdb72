/*
 * Single-method contract that DisposeReceiver invokes on any broadcast.
 */
package nu.obtalix.ct007.service;

public interface Disposable {

    void dispose();
}
