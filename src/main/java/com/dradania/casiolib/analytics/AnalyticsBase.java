/*
 * Declares an empty abstract base class with no fields or methods.
 */
package com.dradania.casiolib.analytics;

abstract public class AnalyticsBase {
}
