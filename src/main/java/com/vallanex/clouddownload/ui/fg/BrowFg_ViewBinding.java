/*
 * Fills BrowFg's view fields from one root view. They cover the page title and progress views, the
 * search input page, the four bottom buttons, the history, download and bookmark tab views, and
 * the engine quick-switch bar. The constructor sets thirty-one fields, and unbind sets the same
 * thirty-one to null and drops the target.
 */
package com.vallanex.clouddownload.ui.fg;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.ui.view.FlowLayout;

import net.lucode.hackware.magicindicator.MagicIndicator;

public class BrowFg_ViewBinding implements Unbinder {
  private BrowFg target;

  /**
   * Each required lookup fails if its id is missing from source. The typed form also fails if the
   * view has a different class. Any layout change must therefore keep all these ids and their
   * classes.
   */
  public BrowFg_ViewBinding(BrowFg target, View source) {
    this.target = target;

    target.mLinkCheckBtn = Utils.findRequiredViewAsType(source, R.id.ac_brow_link_btn, "field 'mLinkCheckBtn'", FloatingActionButton.class);
    // Field names do not follow their ids here: mCancelTv is textView5, mFinishIv is the ImageView
    // headHintSearchIcon_iv, and mSearchInputEngineIcon is imageView8. Match by id, not by field
    // name, when editing the layout.
    target.mCancelTv = Utils.findRequiredViewAsType(source, R.id.textView5, "field 'mCancelTv'", TextView.class);
    target.mHintSearchRe = Utils.findRequiredViewAsType(source, R.id.searchInputPage, "field 'mHintSearchRe'", RelativeLayout.class);
    target.mFl = Utils.findRequiredViewAsType(source, R.id.fragmentPlaceHolder, "field 'mFl'", FrameLayout.class);
    target.mFinishIv = Utils.findRequiredViewAsType(source, R.id.headHintSearchIcon_iv, "field 'mFinishIv'", ImageView.class);
    // More field names differ from their ids: mWindowBtn is bottomRefreshButton, mForwardBtn is
    // bottomNewItemButton, and mMenuBtn is bottomHomeButton. These four lines use the untyped
    // lookup, so the fields receive plain View objects with no class check.
    target.mBackBtn = Utils.findRequiredView(source, R.id.bottomGoBackButton, "field 'mBackBtn'");
    target.mWindowBtn = Utils.findRequiredView(source, R.id.bottomRefreshButton, "field 'mWindowBtn'");
    target.mForwardBtn = Utils.findRequiredView(source, R.id.bottomNewItemButton, "field 'mForwardBtn'");
    target.mMenuBtn = Utils.findRequiredView(source, R.id.bottomHomeButton, "field 'mMenuBtn'");
    // pageTitleButton, searchInputPageCancelButton, webViewProgressVIew and mEngineSwitchDivider
    // are also bound untyped, so any View subclass in the layout satisfies them.
    target.pageTitleButton = Utils.findRequiredView(source, R.id.pageTitleButton, "field 'pageTitleButton'");
    target.pageTitleView = Utils.findRequiredViewAsType(source, R.id.pageTitleView, "field 'pageTitleView'", TextView.class);
    target.mWindowTv = Utils.findRequiredViewAsType(source, R.id.fg_brow_window_tv, "field 'mWindowTv'", TextView.class);
    target.searchInputPageCancelButton = Utils.findRequiredView(source, R.id.searchInputPageCancelButton, "field 'searchInputPageCancelButton'");
    target.mEdit = Utils.findRequiredViewAsType(source, R.id.searchInput, "field 'mEdit'", EditText.class);
    target.webViewProgressVIew = Utils.findRequiredView(source, R.id.webViewProgressVIew, "field 'webViewProgressVIew'");
    target.acHintRv = Utils.findRequiredViewAsType(source, R.id.ac_hint_rv, "field 'acHintRv'", RecyclerView.class);
    target.mBrHistoryScroll = Utils.findRequiredViewAsType(source, R.id.brHistoryScroll, "field 'mBrHistoryScroll'", NestedScrollView.class);
    target.mBrHistTabLin = Utils.findRequiredViewAsType(source, R.id.brHistTabLin, "field 'mBrHistTabLin'", LinearLayout.class);
    // The field type is the indicator library's MagicIndicator, so the layout must declare that
    // exact class at brHistMagic.
    target.mBrHistMagic = Utils.findRequiredViewAsType(source, R.id.brHistMagic, "field 'mBrHistMagic'", MagicIndicator.class);
    target.mBrDlTabContentRv = Utils.findRequiredViewAsType(source, R.id.brDlTabContentRv, "field 'mBrDlTabContentRv'", RecyclerView.class);
    target.mBrBookmarkTabContentRv = Utils.findRequiredViewAsType(source, R.id.brBookmarkTabContentRv, "field 'mBrBookmarkTabContentRv'", RecyclerView.class);
    target.mBrTabEmptyTv = Utils.findRequiredViewAsType(source, R.id.brTabEmptyTv, "field 'mBrTabEmptyTv'", TextView.class);
    target.mBrTabMoreBtn = Utils.findRequiredViewAsType(source, R.id.brTabMoreBtn, "field 'mBrTabMoreBtn'", TextView.class);
    target.mBrHistLin = Utils.findRequiredViewAsType(source, R.id.brHistLin, "field 'mBrHistLin'", LinearLayout.class);
    // Typed as the app's FlowLayout, so the layout must use that class for brHistChipGroup; a
    // platform ViewGroup would fail the typed lookup.
    target.mBrHistChipGroup = Utils.findRequiredViewAsType(source, R.id.brHistChipGroup, "field 'mBrHistChipGroup'", FlowLayout.class);
    target.mBrTvClear = Utils.findRequiredViewAsType(source, R.id.brTvClear, "field 'mBrTvClear'", TextView.class);
    target.mBrTvEmptys = Utils.findRequiredViewAsType(source, R.id.brTvEmptys, "field 'mBrTvEmptys'", TextView.class);
    target.mSearchInputEngineIcon = Utils.findRequiredViewAsType(source, R.id.imageView8, "field 'mSearchInputEngineIcon'", ImageView.class);
    target.mEngineSwitchBar = Utils.findRequiredViewAsType(source, R.id.engineQuickSwitchBar, "field 'mEngineSwitchBar'", HorizontalScrollView.class);
    target.mEngineSwitchContent = Utils.findRequiredViewAsType(source, R.id.engineQuickSwitchContent, "field 'mEngineSwitchContent'", LinearLayout.class);
    target.mEngineSwitchDivider = Utils.findRequiredView(source, R.id.engineQuickSwitchDivider, "field 'mEngineSwitchDivider'");
  }

  @Override
  public void unbind() {
    BrowFg target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before the fields, so a repeated unbind hits the check above and throws
    // rather than running on a released target.
    this.target = null;

    // Nulling every field drops the fragment's references to the old view tree. Code in BrowFg
    // must not touch these views after unbind.
    target.mLinkCheckBtn = null;
    target.mCancelTv = null;
    target.mHintSearchRe = null;
    target.mFl = null;
    target.mFinishIv = null;
    target.mBackBtn = null;
    target.mWindowBtn = null;
    target.mForwardBtn = null;
    target.mMenuBtn = null;
    target.pageTitleButton = null;
    target.pageTitleView = null;
    target.mWindowTv = null;
    target.searchInputPageCancelButton = null;
    target.mEdit = null;
    target.webViewProgressVIew = null;
    target.acHintRv = null;
    target.mBrHistoryScroll = null;
    target.mBrHistTabLin = null;
    target.mBrHistMagic = null;
    target.mBrDlTabContentRv = null;
    target.mBrBookmarkTabContentRv = null;
    target.mBrTabEmptyTv = null;
    target.mBrTabMoreBtn = null;
    target.mBrHistLin = null;
    target.mBrHistChipGroup = null;
    target.mBrTvClear = null;
    target.mBrTvEmptys = null;
    target.mSearchInputEngineIcon = null;
    target.mEngineSwitchBar = null;
    target.mEngineSwitchContent = null;
    target.mEngineSwitchDivider = null;
  }
}
