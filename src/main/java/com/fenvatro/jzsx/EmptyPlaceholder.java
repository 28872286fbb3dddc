/*
 * Declares an empty public class that has no fields and no methods.
 */
package com.fenvatro.jzsx;

public class EmptyPlaceholder {
}
