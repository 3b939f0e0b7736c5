/*
 * Binds the search screen's views into the fields of a SearchAct and clears them again. The
 * constructor looks up each view by its resource id under the given root and assigns it to the
 * matching field. unbind nulls those same fields. A binding can be unbound only once, because a
 * second call finds the target already cleared.
 */
package com.vallanex.clouddownload.ui.act;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.ui.view.FlowLayout;

import net.lucode.hackware.magicindicator.MagicIndicator;

public class SearchAct_ViewBinding implements Unbinder {
  /**
   * Held until unbind and null afterwards, which is how a repeated unbind is detected.
   */
  private SearchAct target;

  /**
   * Uses the activity window's decor view as the root, so every id is searched across the whole
   * window.
   */
  public SearchAct_ViewBinding(SearchAct target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Each lookup is required: ButterKnife throws if the id is missing under source or the view is
   * not of the requested class, and names the field from the description string.
   */
  public SearchAct_ViewBinding(SearchAct target, View source) {
    this.target = target;

    target.edit_search = Utils.findRequiredViewAsType(source, R.id.edit_search, "field 'edit_search'", EditText.class);
    target.deleteIV = Utils.findRequiredViewAsType(source, R.id.deleteIV, "field 'deleteIV'", ImageView.class);
    target.tvClear = Utils.findRequiredViewAsType(source, R.id.tvClear, "field 'tvClear'", TextView.class);
    target.tvEmptys = Utils.findRequiredViewAsType(source, R.id.tvEmptys, "field 'tvEmptys'", TextView.class);
    target.line_search = Utils.findRequiredViewAsType(source, R.id.line_search, "field 'line_search'", RelativeLayout.class);
    target.historyChipGroup = Utils.findRequiredViewAsType(source, R.id.historyChipGroup, "field 'historyChipGroup'", FlowLayout.class);
    target.acHintRv = Utils.findRequiredViewAsType(source, R.id.ac_hint_rv, "field 'acHintRv'", RecyclerView.class);
    target.acHistTabLin = Utils.findRequiredViewAsType(source, R.id.acHistTabLin, "field 'acHistTabLin'", LinearLayout.class);
    target.acHistMagic = Utils.findRequiredViewAsType(source, R.id.acHistMagic, "field 'acHistMagic'", MagicIndicator.class);
    target.acTabContentRv = Utils.findRequiredViewAsType(source, R.id.acTabContentRv, "field 'acTabContentRv'", RecyclerView.class);
    target.acBookmarkTabContentRv = Utils.findRequiredViewAsType(source, R.id.acBookmarkTabContentRv, "field 'acBookmarkTabContentRv'", RecyclerView.class);
    target.acTabEmptyTv = Utils.findRequiredViewAsType(source, R.id.acTabEmptyTv, "field 'acTabEmptyTv'", TextView.class);
    target.acTabMoreBtn = Utils.findRequiredViewAsType(source, R.id.acTabMoreBtn, "field 'acTabMoreBtn'", TextView.class);
    // Bound without a type check, so mHisLin holds whatever View has this id.
    target.mHisLin = Utils.findRequiredView(source, R.id.ac_his_lin, "field 'mHisLin'");
    target.ivEngineIcon = Utils.findRequiredViewAsType(source, R.id.iv_search, "field 'ivEngineIcon'", ImageView.class);
  }

  @Override
  public void unbind() {
    // Reads and clears the target before nulling fields, so a second unbind throws
    // IllegalStateException instead of silently repeating.
    SearchAct target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.edit_search = null;
    target.deleteIV = null;
    target.tvClear = null;
    target.tvEmptys = null;
    target.line_search = null;
    target.historyChipGroup = null;
    target.acHintRv = null;
    target.acHistTabLin = null;
    target.acHistMagic = null;
    target.acTabContentRv = null;
    target.acBookmarkTabContentRv = null;
    target.acTabEmptyTv = null;
    target.acTabMoreBtn = null;
    target.mHisLin = null;
    target.ivEngineIcon = null;
  }
}
