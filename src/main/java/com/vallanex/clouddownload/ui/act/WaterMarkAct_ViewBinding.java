/*
 * Copies the views a WaterMarkAct needs from its layout into the activity's fields, and clears
 * them again later. The one-argument constructor searches the window's decor view. unbind must be
 * called at most once, and afterwards the activity's view fields are null.
 */
package com.vallanex.clouddownload.ui.act;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vallanex.clouddownload.R;
import com.qmuiteam.qmui.layout.QMUILinearLayout;

public class WaterMarkAct_ViewBinding implements Unbinder {
    private WaterMarkAct target;

    public WaterMarkAct_ViewBinding(WaterMarkAct target) {
        // The decor view holds the whole window, so every id in the activity's content layout can
        // be found from it.
        this(target, target.getWindow().getDecorView());
    }

    public WaterMarkAct_ViewBinding(WaterMarkAct target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the id is missing or the view is not of the given
        // class, so a layout change fails here at bind time rather than later as a null field.
        target.edName = Utils.findRequiredViewAsType(source, R.id.edName, "field 'edName'", EditText.class);
        target.histLin = Utils.findRequiredViewAsType(source, R.id.histLin, "field 'histLin'", QMUILinearLayout.class);
        target.btnStart = Utils.findRequiredViewAsType(source, R.id.btnStart, "field 'btnStart'", TextView.class);
        target.waterPAndCTv = Utils.findRequiredViewAsType(source, R.id.waterPAndCTv, "field 'waterPAndCTv'", TextView.class);
        target.waterBack = Utils.findRequiredViewAsType(source, R.id.waterBack, "field 'waterBack'", ImageView.class);
        target.checkIv = Utils.findRequiredViewAsType(source, R.id.checkIv, "field 'checkIv'", ImageView.class);
    }

    @Override
    public void unbind() {
        WaterMarkAct target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing target first makes a second unbind call hit the check above and throw.
        this.target = null;

        target.edName = null;
        target.histLin = null;
        target.btnStart = null;
        target.waterPAndCTv = null;
        target.waterBack = null;
        target.checkIv = null;
    }
}
