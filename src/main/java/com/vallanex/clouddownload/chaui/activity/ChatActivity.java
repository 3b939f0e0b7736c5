package com.vallanex.clouddownload.chaui.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.ui.base.BaseActivity;
import com.vallanex.clouddownload.utils.APICommon;
import com.vallanex.download.tool.DataParseTools;
import com.vallanex.download.tool.NetWorkHelper;
import com.vallanex.download.tool.SPUtils;
import com.vallanex.download.tool.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.xutils.http.RequestParams;

/**
 * 在线客服：列出本机用户（userId）发给客服的留言，发送新留言后重新拉取。
 */
public class ChatActivity extends BaseActivity {
    ListView mMessageLv;
    EditText mMessageEt;
    ArrayAdapter<String> mAdapter;

    @Override
    protected int getContentId() {
        return R.layout.activity_chat;
    }

    @Override
    public void initData(Bundle savedInstanceState) {

    }

    @Override
    public void initView() {
        setTitle("在线客服");
        mMessageLv = findViewById(R.id.chat_lv);
        mMessageEt = findViewById(R.id.chat_et);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        mMessageLv.setAdapter(mAdapter);
    }

    @Override
    public void initListen() {
        findViewById(R.id.chat_send_tv).setOnClickListener(v -> {
            String message = mMessageEt.getText().toString().trim();
            if (StringUtils.isBlank(message)) {
                ToastUtil.showToast(this, "输入不能为空");
                return;
            }
            RequestParams params = NetWorkHelper.getInstance().getXParams(APICommon.SEND_MESSAGE);
            params.addBodyParameter("userId", SPUtils.getSingleValue());
            params.addBodyParameter("message", message);
            NetWorkHelper.getInstance().requestByXutils(this, params, result -> {
                mMessageEt.setText("");
                getMessage();
            });
        });
    }

    @Override
    public void processLogic() {
        getMessage();
    }

    private void getMessage() {
        RequestParams params = NetWorkHelper.getInstance().getXParams(APICommon.GET_MESSAGE);
        params.addBodyParameter("userId", SPUtils.getSingleValue());
        NetWorkHelper.getInstance().requestByXutils(this, params, result -> {
            List<Map<String, String>> list = DataParseTools.gson.fromJson(result.getData(),
                    new TypeToken<List<Map<String, String>>>() {
                    }.getType());
            mAdapter.clear();
            for (Map<String, String> item : list) {
                mAdapter.add(item.get("message"));
            }
            mMessageLv.setSelection(mAdapter.getCount() - 1);
        });
    }
}
