/*
 * Declares an empty public class with no fields, methods or supertype.
 */
package org.obdato.memberguide;

public class RateActivity {}
