/*
 * Receives a result code together with a whole list of loaded items.
 */
package org.galdarix.service;

import java.util.List;

public interface ListLoadCallback {
	public void execute(CallbackResult result,List<? extends Object> list);
}
