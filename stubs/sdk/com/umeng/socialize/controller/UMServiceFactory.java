/* Stand-in for the Umeng social SDK's UMServiceFactory (stubs/): hands out the share controller. */
package com.umeng.socialize.controller;

public class UMServiceFactory {

	public static UMSocialService getUMSocialService(String descriptor, RequestType type) {
		return new UMSocialService();
	}
}
