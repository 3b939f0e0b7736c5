// Stand-in for LitePal's org.litepal.crud.LitePalSupport, the base of the models: save() inserts the object
// as a row of its table, update(id) writes its fields into that row. A model keeps its key in its own `id` field.
package org.litepal.crud;

import org.litepal.LitePal;

public class LitePalSupport {

    /** Inserts this object and sets its `id`; false if the insert failed. */
    public boolean save() {
        return LitePal.insert(this) != -1;
    }

    /** Writes every field of this object into the row with that id; returns the rows changed. */
    public int update(long id) {
        return LitePal.update(getClass(), LitePal.toValues(this), id);
    }
}
