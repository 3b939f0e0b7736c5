/*
 * Binds AddEngineAct's name field, URL field and save control to their layout views, and clears
 * them again on unbind. The one-argument constructor searches from the activity's decor view.
 * Unbind drops its target before nulling the fields, so a second call throws instead of clearing
 * twice.
 */
package com.vallanex.clouddownload.ui.act;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vallanex.clouddownload.R;

public class AddEngineAct_ViewBinding implements Unbinder {
    private AddEngineAct target;

    public AddEngineAct_ViewBinding(AddEngineAct target) {
        this(target, target.getWindow().getDecorView());
    }

    public AddEngineAct_ViewBinding(AddEngineAct target, View source) {
        this.target = target;
        target.etName = Utils.findRequiredViewAsType(source, R.id.addEngineName, "field 'etName'", EditText.class);
        target.etUrl  = Utils.findRequiredViewAsType(source, R.id.addEngineUrl, "field 'etUrl'", EditText.class);
        target.tvSave = Utils.findRequiredViewAsType(source, R.id.addEngineSave, "field 'tvSave'", TextView.class);
    }

    @Override
    public void unbind() {
        AddEngineAct t = target;
        if (t == null) throw new IllegalStateException("Bindings already cleared.");
        target = null;
        t.etName = null;
        t.etUrl  = null;
        t.tvSave = null;
    }
}
