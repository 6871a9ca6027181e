/*
 * Stand-in for the ActiveAndroid library's Delete query: new Delete().from(type) starts a query
 * whose execute deletes the matching rows of the model's table.
 */
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {

    public <T extends Model> From<T> from(Class<T> type) {
        return new From<>(type, true);
    }
}
