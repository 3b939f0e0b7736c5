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

        target.mEd = Utils.findRequiredViewAsType(source, R.id.ac_add_magnet_ed, "field 'mEd'", EditText.class);
        target.mOK = Utils.findRequiredViewAsType(source, R.id.ac_add_magnet_ok, "field 'mOK'", Button.class);
        target.mClearIv = Utils.findRequiredViewAsType(source, R.id.ac_add_magnet_clear_iv, "field 'mClearIv'",
                ImageView.class);
        target.mZTTv = Utils.findRequiredViewAsType(source, R.id.ac_add_magnet_zt_tx, "field 'mZTTv'", TextView.class);

        target.m0Tv = Utils.findRequiredViewAsType(source, R.id.ac_add_0_tv, "field 'm0Tv'", TextView.class);
        target.m1Tv = Utils.findRequiredViewAsType(source, R.id.ac_add_1_tv, "field 'm1Tv'", TextView.class);
        target.m2Tv = Utils.findRequiredViewAsType(source, R.id.ac_add_2_tv, "field 'm2Tv'", TextView.class);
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

        target.m0Tv = null;
        target.m1Tv = null;
        target.m2Tv = null;
    }
}
