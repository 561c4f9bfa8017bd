/* Stand-in for the Umeng update SDK's UpdateConfig (stubs/): keeps the "force update" flag, which
 * has no effect since no update is ever found. */
package com.umeng.update;

public class UpdateConfig {

	private static boolean updateForce;

	public static void setUpdateForce(boolean force) {
		updateForce = force;
	}
}
