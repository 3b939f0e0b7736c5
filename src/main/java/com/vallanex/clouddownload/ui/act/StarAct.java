/*
 * Shows the saved bookmarks from DBBrowserStarHelper in a vertical list, switching to an
 * empty-state hint when there are none. The list is read again on every onResume, so it reflects
 * bookmarks changed while another screen was in front. The adapter and layout manager are created
 * on the first non-empty load, and later loads pass the new list to reload.
 */
package com.vallanex.clouddownload.ui.act;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.db.DBBrowserStarHelper;
import com.vallanex.clouddownload.model.BrowserStarInfo;
import com.vallanex.clouddownload.ui.adapter.StarAdapter;
import com.vallanex.clouddownload.ui.base.BaseActivity;

import java.util.List;

public class StarAct extends BaseActivity {
    @BindView(R.id.fg_record_data_rv)
    RecyclerView mRv;

    @BindView(R.id.fg_record_hint_lin)
    LinearLayout mNullLin;

    @BindView(R.id.ac_star_null_tv)
    TextView mNullTv;

    private StarAdapter adapter;

    @Override
    protected int getContentId() {
        return R.layout.fg_bookmark;
    }

    @Override
    public int getStatusBarColorAttr() {
        return R.attr.bgCard;
    }

    @Override
    public void initData(Bundle bundle) {

    }

    @Override
    public void initView() {
        // The empty-hint text is set here, and the null check skips it if the bound view is
        // absent.
        setTitle("书签");
        if (mNullTv != null) {
            mNullTv.setText("暂时还没有书签哦~");
        }
    }

    @Override
    public void initListen() {

    }

    @Override
    public void processLogic() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        loadData();
    }

    private void loadData() {
        List<BrowserStarInfo> list = DBBrowserStarHelper.getInstance().getAllData();
        // A null result counts as empty; the early return then leaves the adapter untouched, so
        // its old rows remain but are hidden along with the list.
        boolean empty = (list == null || list.isEmpty());
        mNullLin.setVisibility(empty ? View.VISIBLE : View.GONE);
        mRv.setVisibility(empty ? View.GONE : View.VISIBLE);

        if (empty) return;

        if (adapter == null) {
            adapter = new StarAdapter(list, this);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
            mRv.setLayoutManager(linearLayoutManager);
            mRv.setAdapter(adapter);
        } else {
            adapter.reload(list);
        }
    }
}
