/*
 * Declares an empty final class with no fields or methods of its own.
 */
package allaza.ui;

public final class FlutterScreen$$ExternalSyntheticBackport0 {}
