/*
 * A fragment that inflates fg_web_batch and exposes the same three ids as BatchUrlFg through
 * @BindView fields. Its lifecycle hooks take no action, so the screen shows only what the layout
 * itself defines.
 */
package com.vallanex.clouddownload.ui.fg;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.BindView;

import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.ui.base.BaseFragment;

public class BatchWebFg extends BaseFragment {
    @BindView(R.id.ac_add_magnet_ed)
    EditText mEd;
    @BindView(R.id.ac_add_magnet_ok)
    Button mOK;
    @BindView(R.id.ac_add_magnet_clear_iv)
    ImageView mClearIv;

    @Override
    protected int getContentId() {
        return R.layout.fg_web_batch;
    }

    @Override
    public void initView() {
    }

    @Override
    public void initListen() {
    }

    @Override
    public void initData(Bundle savedInstanceState) {
    }

    @Override
    public void processLogic() throws Exception {
    }
}
