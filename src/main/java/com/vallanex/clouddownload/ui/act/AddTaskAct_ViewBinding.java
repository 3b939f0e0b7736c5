/*
 * Injects AddTaskAct's input, OK button, clear icon, paste control and three hint labels from the
 * layout, and nulls them all on unbind. Built with only the activity, it looks the views up under
 * the window's decor view. Unbind clears its own target reference before the fields, so a second
 * call throws IllegalStateException rather than passing silently.
 */
package com.vallanex.clouddownload.ui.act;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vallanex.clouddownload.R;

public class AddTaskAct_ViewBinding implements Unbinder {
    private AddTaskAct target;

    public AddTaskAct_ViewBinding(AddTaskAct target) {
        this(target, target.getWindow().getDecorView());
    }

    public AddTaskAct_ViewBinding(AddTaskAct target, View source) {
        this.target = target;

        // Each lookup requires a view of the given type under that id; the quoted field name
        // appears in the error if one is missing.
        target.mEd = Utils.findRequiredViewAsType(source, R.id.ac_add_magnet_ed, "field 'mEd'", EditText.class);
        target.mOK = Utils.findRequiredViewAsType(source, R.id.ac_add_magnet_ok, "field 'mOK'", Button.class);
        target.mClearIv = Utils.findRequiredViewAsType(source, R.id.ac_add_magnet_clear_iv, "field 'mClearIv'",
                ImageView.class);
        target.mZTTv = Utils.findRequiredViewAsType(source, R.id.ac_add_magnet_zt_tx, "field 'mZTTv'", TextView.class);

        target.mBatchHintTv = Utils.findRequiredViewAsType(source, R.id.ac_add_0_tv, "field 'mBatchHintTv'", TextView.class);
        target.mFormatHintTv = Utils.findRequiredViewAsType(source, R.id.ac_add_1_tv, "field 'mFormatHintTv'", TextView.class);
        target.mSaveHintTv = Utils.findRequiredViewAsType(source, R.id.ac_add_2_tv, "field 'mSaveHintTv'", TextView.class);
    }

    @Override
    public void unbind() {
        AddTaskAct target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mEd = null;
        target.mOK = null;

        target.mClearIv = null;
        target.mZTTv = null;

        target.mBatchHintTv = null;
        target.mFormatHintTv = null;
        target.mSaveHintTv = null;
    }
}
