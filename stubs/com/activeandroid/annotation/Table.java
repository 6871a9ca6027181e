/*
 * Stand-in for the ActiveAndroid library's @Table annotation: names the table of a model class.
 * Without it the table is named after the class.
 */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {

    /**
     * There is no id attribute, so the id column is always Id.
     */
    String name();
}
