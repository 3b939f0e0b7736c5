/*
 * Looks up each of RecordAct's bound views by id inside a source view and stores them in the
 * activity's fields, then clears those fields again on unbind. Lookups use findRequiredView, which
 * throws if a view is missing, and the typed form also checks the view's class, naming the field
 * in the error message.
 */
package com.vallanex.clouddownload.ui.act;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vallanex.clouddownload.R;

public class RecordAct_ViewBinding implements Unbinder {
  private RecordAct target;

  /**
   * With no source given, the views are searched in the activity window's decor view, so the
   * content layout must already be set.
   */
  public RecordAct_ViewBinding(RecordAct target) {
    this(target, target.getWindow().getDecorView());
  }

  public RecordAct_ViewBinding(RecordAct target, View source) {
    this.target = target;

    target.browseRv = Utils.findRequiredViewAsType(source, R.id.fg_record_browse_rv, "field 'browseRv'", RecyclerView.class);
    target.downloadRv = Utils.findRequiredViewAsType(source, R.id.fg_record_download_rv, "field 'downloadRv'", RecyclerView.class);
    target.mNullLin = Utils.findRequiredViewAsType(source, R.id.fg_record_hint_lin, "field 'mNullLin'", LinearLayout.class);
    target.tabBrowseContainer = Utils.findRequiredViewAsType(source, R.id.recordTabBrowseContainer, "field 'tabBrowseContainer'", FrameLayout.class);
    target.tabDownloadContainer = Utils.findRequiredViewAsType(source, R.id.recordTabDownloadContainer, "field 'tabDownloadContainer'", FrameLayout.class);
    target.tabBrowse = Utils.findRequiredViewAsType(source, R.id.recordTabBrowse, "field 'tabBrowse'", TextView.class);
    target.tabDownload = Utils.findRequiredViewAsType(source, R.id.recordTabDownload, "field 'tabDownload'", TextView.class);
    target.tabBrowseIndicator = Utils.findRequiredView(source, R.id.recordTabBrowseIndicator, "field 'tabBrowseIndicator'");
    target.tabDownloadIndicator = Utils.findRequiredView(source, R.id.recordTabDownloadIndicator, "field 'tabDownloadIndicator'");
  }

  @Override
  public void unbind() {
    RecordAct target = this.target;
    // A second unbind throws because the first one nulled target; target is cleared before the
    // view fields so that this check holds.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.browseRv = null;
    target.downloadRv = null;
    target.mNullLin = null;
    target.tabBrowseContainer = null;
    target.tabDownloadContainer = null;
    target.tabBrowse = null;
    target.tabDownload = null;
    target.tabBrowseIndicator = null;
    target.tabDownloadIndicator = null;
  }
}
