/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package mitara.widget;

public final class ResourceStub {}
