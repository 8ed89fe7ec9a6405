// Part of the ActiveAndroid stand-in (served by no registry): a SELECT * query on one model's
// table; its values are bound as parameters.
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.Queries;

import java.util.ArrayList;
import java.util.List;

public final class From {
    private final Class<? extends Model> table;
    private final StringBuilder where = new StringBuilder();
    private final List<Object> arguments = new ArrayList<>();
    private String orderBy;

    From(Class<? extends Model> table) {
        this.table = table;
    }

    /**
     * Each clause is joined to the ones before it with AND; its "?" take the given values.
     */
    public From where(String clause, Object... args) {
        where.append(where.length() == 0 ? "(" : " AND (").append(clause).append(')');
        for (Object arg : args) {
            arguments.add(arg);
        }
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public String toSql() {
        return "SELECT * FROM \"" + Queries.tableName(table) + "\""
                + (where.length() == 0 ? "" : " WHERE " + where)
                + (orderBy == null ? "" : " ORDER BY " + orderBy);
    }

    /**
     * The values as SQLite receives them: booleans as 1 or 0, everything else as text.
     */
    public String[] getArguments() {
        String[] result = new String[arguments.size()];
        for (int i = 0; i < result.length; i++) {
            Object arg = arguments.get(i);
            result[i] = arg instanceof Boolean ? ((Boolean) arg ? "1" : "0") : String.valueOf(arg);
        }
        return result;
    }

    public <T extends Model> List<T> execute() {
        return Queries.rows(table, toSql(), getArguments());
    }

    public <T extends Model> T executeSingle() {
        List<T> rows = Queries.rows(table, toSql() + " LIMIT 1", getArguments());
        return rows.isEmpty() ? null : rows.get(0);
    }
}
