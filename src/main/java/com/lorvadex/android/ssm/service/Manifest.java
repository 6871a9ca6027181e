/*
 * Declares a nested permission class that has no members.
 */
package com.lorvadex.android.ssm.service;

public final class Manifest {
    public static final class permission {
    }
}
