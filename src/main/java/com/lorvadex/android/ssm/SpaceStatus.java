/*
 * Declares no members, and its private constructor blocks creating instances.
 */
package com.lorvadex.android.ssm;

public final class SpaceStatus {

    private SpaceStatus() { }

}
