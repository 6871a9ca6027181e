/*
 * Stand-in for the ActiveAndroid library's @Column annotation: marks a model field stored in the
 * column of the given name, optionally unique on its own or together with the other columns of a
 * named unique group.
 */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {

    /**
     * SQLite's ON CONFLICT resolution for a unique constraint; ABORT is SQLite's default.
     */
    enum ConflictAction {
        /**
         * ActiveAndroid also offers ROLLBACK, FAIL and IGNORE.
         */
        ABORT,
        REPLACE
    }

    String name();

    boolean unique() default false;

    ConflictAction onUniqueConflict() default ConflictAction.ABORT;

    /**
     * Names of the unique groups this column belongs to.
     */
    String[] uniqueGroups() default {};

    /**
     * The conflict action of each group in uniqueGroups, by position.
     */
    ConflictAction[] onUniqueConflicts() default {};
}
