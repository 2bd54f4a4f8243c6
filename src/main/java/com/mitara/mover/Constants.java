/*
 * Declares an empty final class with no fields or methods.
 */
package com.mitara.mover;

public final class Constants {
}
