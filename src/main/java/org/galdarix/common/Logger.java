/*
 * Wraps Android verbose logging behind a per-instance on/off switch, using the given class name as
 * tag.
 */
package org.galdarix.common;

import android.util.Log;

public class Logger {

	private boolean isLogger = true;

	private String className;

	public Logger(String className, boolean isOpen) {
		this.className = className;
		this.isLogger = isOpen;
	}

	public void i(String info) {
		if (isLogger) {
			Log.v(className, info);
		}
	}
}
