package com.lorvadex.android.ssm.namedipc;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marker with no members, retained at runtime so reflection can see it.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface SpacesFullIntegrationRequired {}
