/*
 * Binds the views of a task detail screen to the fields of a TaskDetailAct and later clears them.
 * A constructor looks up each of the twelve views by id under a source view, checks its type and
 * writes it into the matching field on the target. unbind sets the same fields to null and
 * releases the target. Binding has to come first, and unbind may run only once.
 */
package com.vallanex.clouddownload.ui.act;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.vallanex.clouddownload.R;

public class TaskDetailAct_ViewBinding implements Unbinder {
  /**
   * Non-null only between binding and unbind. Null afterwards marks the bindings as cleared.
   */
  private TaskDetailAct target;

  /**
   * Uses the window's decor view as the source, so the activity's content view must already be set
   * or the required lookups below fail.
   */
  public TaskDetailAct_ViewBinding(TaskDetailAct target) {
    this(target, target.getWindow().getDecorView());
  }

  public TaskDetailAct_ViewBinding(TaskDetailAct target, View source) {
    this.target = target;

    // Each Butterknife lookup throws if the id is absent or the view has another class. A layout
    // change that drops or retypes one of these views therefore fails here, at bind time. The
    // quoted text only names the field in that error.
    target.mCopyFb = Utils.findRequiredViewAsType(source, R.id.ac_download_detail_copy_btn, "field 'mCopyFb'", FloatingActionButton.class);
    target.mDeleteFb = Utils.findRequiredViewAsType(source, R.id.ac_download_detail_delete_btn, "field 'mDeleteFb'", FloatingActionButton.class);
    target.mDlanBtn = Utils.findRequiredViewAsType(source, R.id.ac_detail_dlan_btn, "field 'mDlanBtn'", Button.class);
    target.mFileNameTv = Utils.findRequiredViewAsType(source, R.id.ac_download_detail_name_tv, "field 'mFileNameTv'", TextView.class);
    target.mFilePathTv = Utils.findRequiredViewAsType(source, R.id.ac_detail_save_path, "field 'mFilePathTv'", TextView.class);
    target.mFileRv = Utils.findRequiredViewAsType(source, R.id.ac_download_detail_rv, "field 'mFileRv'", RecyclerView.class);
    target.mFileSizeTv = Utils.findRequiredViewAsType(source, R.id.ac_download_detail_size_tv, "field 'mFileSizeTv'", TextView.class);
    target.mShareFb = Utils.findRequiredViewAsType(source, R.id.ac_download_detail_share_btn, "field 'mShareFb'", FloatingActionButton.class);
    target.mTypeTv = Utils.findRequiredViewAsType(source, R.id.ac_download_detail_type_tv, "field 'mTypeTv'", TextView.class);
    target.mPlayBtn = Utils.findRequiredViewAsType(source, R.id.ac_detail_play_btn, "field 'mPlayBtn'", Button.class);
    target.mMenuLin = Utils.findRequiredViewAsType(source, R.id.ac_detail_play_lin, "field 'mMenuLin'", LinearLayout.class);
    target.mNullLin = Utils.findRequiredViewAsType(source, R.id.ac_detail_null_lin, "field 'mNullLin'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    TaskDetailAct target = this.target;
    // A second unbind throws instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After these assignments the activity's view fields are null, so any code that touches them
    // after unbind must expect null.
    target.mCopyFb = null;
    target.mDeleteFb = null;
    target.mDlanBtn = null;
    target.mFileNameTv = null;
    target.mFilePathTv = null;
    target.mFileRv = null;
    target.mFileSizeTv = null;
    target.mShareFb = null;
    target.mTypeTv = null;
    target.mPlayBtn = null;
    target.mMenuLin = null;
    target.mNullLin = null;
  }
}
