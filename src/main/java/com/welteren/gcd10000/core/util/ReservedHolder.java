/*
 * Declares an empty public class with no fields or methods.
 */
package com.welteren.gcd10000.core.util;

public class ReservedHolder {
}
