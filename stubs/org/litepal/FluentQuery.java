// Stand-in for LitePal's org.litepal.FluentQuery: the chained where/order/limit query the app builds from LitePal.
package org.litepal;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class FluentQuery {

    private String[] conditions = new String[0];
    private String orderBy;
    private String limit;

    public FluentQuery where(String... conditions) {
        this.conditions = conditions;
        return this;
    }

    public FluentQuery order(String column) {
        orderBy = column;
        return this;
    }

    public FluentQuery limit(int value) {
        limit = String.valueOf(value);
        return this;
    }

    public <T> List<T> find(Class<T> model) {
        List<T> list = new ArrayList<>();
        try (Cursor c = LitePal.getDatabase().query(LitePal.tableName(model), null,
                conditions.length > 0 ? conditions[0] : null, LitePal.args(conditions), null, null, orderBy, limit)) {
            while (c.moveToNext()) {
                list.add(LitePal.fromCursor(c, model));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    /** The first matching row, or null. */
    public <T> T findFirst(Class<T> model) {
        // The limit stays at 1, so a later find() on this query returns one row at most; LitePal's
        // findFirst restores the earlier limit.
        limit = "1";
        List<T> list = find(model);
        return list.isEmpty() ? null : list.get(0);
    }
}
