/* Stand-in for the Umeng update SDK's UpdateResponse (stubs/): the update offered (its version);
 * the stand-in never offers one. */
package com.umeng.update;

public class UpdateResponse {

	public String version;
}
