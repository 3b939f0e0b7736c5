/*
 * Hosts the download list in a DownloadFg fragment added to the ac_brow_fg container, and gives
 * that fragment the first chance to handle the back key; startAct opens the screen from any
 * Context.
 */
package com.vallanex.clouddownload.ui.act;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.ui.base.BaseActivity;
import com.vallanex.clouddownload.ui.fg.DownloadFg;

public class DownloadAct extends BaseActivity {

	DownloadFg mFg;

	@Override
	protected int getContentId() {
		return R.layout.activity_download_center;
	}

	@Override
	public void initView() {

	}

	@Override
	public void initListen() {

	}

	@Override
	public void initData(Bundle savedInstanceState) {
		mFg = new DownloadFg();
		mFg.setbShowBack(true);
		getSupportFragmentManager().beginTransaction().add(R.id.ac_brow_fg, mFg).commit();

	}

	@Override
	public void processLogic() {

	}

	@Override
	public void onBackPressed() {
		// mFg is created in initData, so this needs initData to have run; a true result means the
		// fragment used the press and the activity stays open.
		if (mFg.onBackPressed()) {
			return;
		}

		super.onBackPressed();
	}

	public static void startAct(Context context) {
		Intent intent = new Intent(context, DownloadAct.class);
		context.startActivity(intent);
	}

	@Override
	public boolean fitsSystemWindows() {
		return false;
	}

	@Override
	public int getStatusBarColorAttr() {
		return R.attr.bgCard;
	}
}
