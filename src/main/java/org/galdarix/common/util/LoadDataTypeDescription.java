/*
 * Plain enum of four constants with no fields or behavior.
 */
package org.galdarix.common.util;

public enum LoadDataTypeDescription {
	SQUARE_GYHD,
	SQUARE_SYHD,
	SQUARE_HELP,
	SQUARE_SHARE
}
