/*
 * Holds only a logging tag constant and has no behavior.
 */
package com.lorvadex.android.ssm.service;

public class PhoneHandleBuilder {
    private static final String TAG = PhoneHandleBuilder.class.getSimpleName();

}
