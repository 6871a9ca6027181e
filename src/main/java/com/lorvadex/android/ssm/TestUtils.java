/*
 * Declares an empty public class with no fields, methods or behaviour.
 */
package com.lorvadex.android.ssm;

public class TestUtils {
}
