/*
 * Declares a final class with no fields or methods, which cannot be subclassed.
 */
package com.draberen.update;

public final class EmptyHolder {
}
