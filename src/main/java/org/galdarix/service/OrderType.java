/*
 * Kinds of order; their names travel as the orderType extra.
 */
package org.galdarix.service;

public enum OrderType {
	APPLY_ORDER,
	CERTIFIED_ORDER;
}
