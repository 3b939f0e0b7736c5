package com.vallanex.clouddownload.ui.act;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vallanex.clouddownload.R;

/**
 * Binds ImgDetailAct's mRv to its RecyclerView by id when created and clears that field on unbind.
 */
public class ImgDetailAct_ViewBinding implements Unbinder {
  private ImgDetailAct target;

  public ImgDetailAct_ViewBinding(ImgDetailAct target) {
    // The decor view is the root, so the RecyclerView can sit anywhere in the activity's layout.
    this(target, target.getWindow().getDecorView());
  }

  public ImgDetailAct_ViewBinding(ImgDetailAct target, View source) {
    this.target = target;

    // Fails immediately if the id is absent or the view is not a RecyclerView.
    target.mRv = Utils.findRequiredViewAsType(source, R.id.ac_img_rv, "field 'mRv'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    ImgDetailAct target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first means any later unbind hits the exception above.
    this.target = null;

    target.mRv = null;
  }
}
