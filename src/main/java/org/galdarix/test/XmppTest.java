/*
 * Empty instrumentation test case holding a tag constant; testXMPP does nothing.
 */
package org.galdarix.test;

import android.test.InstrumentationTestCase;

/**
 * xmpp测试
 */

public class XmppTest extends InstrumentationTestCase {
    public static final String TAG = "xmpp";

    public void testXMPP() {
    }
}
