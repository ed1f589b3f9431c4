/*
 * Declares an empty final class with no fields or methods.
 */
package com.oblavo.android;

public final class Marker {
}
