/*
 * Stand-in for the ActiveAndroid library's Select query: new Select().from(type) starts a query
 * for rows of the model's table.
 */
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {

    public <T extends Model> From<T> from(Class<T> type) {
        return new From<>(type, false);
    }
}
