/*
 * Empty class with no fields or methods beyond the default constructor.
 */
package com.mitara.mover.backup;

public class Placeholder  {}
