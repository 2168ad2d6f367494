/*
 * Empty abstract class with no members or behavior of its own.
 */
package com.dradania.casiolib.application;

public abstract class BaseMarkerTwo {
}
