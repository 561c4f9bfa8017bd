/*
 * Receives a result code plus any number of untyped result values.
 */
package org.galdarix.service;

public interface LoadCallback {
    public void execute(CallbackResult result, Object... obj);

}
