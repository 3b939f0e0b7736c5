/*
 * An activity that inflates ac_url_fg and gets its edit field, OK button and clear icon through
 * the @BindView fields. Its one working step happens at view setup. There it fills the edit field
 * with a fixed text of three URLs joined by "%%%".
 */
package com.vallanex.clouddownload.ui.fg;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.BindView;

import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.ui.base.BaseActivity;

public class BatchUrlFg extends BaseActivity {

    /**
     * The three ids reuse the ac_add_magnet_ names. The binding class looks them up in ac_url_fg's
     * view tree, so that layout must contain each one.
     */
    @BindView(R.id.ac_add_magnet_ed)
    EditText mEd;
    @BindView(R.id.ac_add_magnet_ok)
    Button mOK;
    @BindView(R.id.ac_add_magnet_clear_iv)
    ImageView mClearIv;

    @Override
    protected int getContentId() {
        return R.layout.ac_url_fg;
    }

    @Override
    public void initData(Bundle savedInstanceState) {

    }

    @Override
    public void initView() {
        // Sets the text each time initView runs, so any text already in the field is replaced.
        mEd.setText("https://m.bilibili.com/video/BV1hw411V7v1?spm_id_from=333.1007.tianma.1-1-1.click%%%https://m.bilibili.com/video/BV1Ec411y7kW?spm_id_from=333.1007.tianma.1-2-2.click%%%https://m.bilibili.com/video/BV1V64y1p7yk?spm_id_from=333.1007.tianma.2-1-4.click");

    }

    @Override
    public void initListen() {
        mOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    @Override
    public void processLogic() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
