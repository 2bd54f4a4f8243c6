/*
 * Enum with exactly two constants, BACK and CANCEL, and no fields or methods.
 */
package com.mitara.mover.backup;

public enum ExitChoice {
	BACK, CANCEL
}
