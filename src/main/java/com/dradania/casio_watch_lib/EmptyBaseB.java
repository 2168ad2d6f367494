/*
 * Abstract class with no members; extending it adds nothing but the type.
 */
package com.dradania.casio_watch_lib;

public abstract class EmptyBaseB {
}
