/* Stand-in for the Umeng social SDK's SocializeEntity (stubs/): the share session handed to the
 * listeners; it carries nothing. */
package com.umeng.socialize.bean;

public class SocializeEntity {
}
