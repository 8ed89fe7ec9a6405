// Part of the ActiveAndroid stand-in (served by no registry): starts a SELECT * query.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
    public From from(Class<? extends Model> table) {
        return new From(table);
    }
}
