/* Stand-in for the Umeng social SDK's UMSsoHandler (stubs/): base of the single-sign-on handlers;
 * no platform can be signed into here. */
package com.umeng.socialize.sso;

public abstract class UMSsoHandler {
}
