/*
 * Customer-support chat screen for the user id kept in SPUtils. Loading and sending both go
 * through NetWorkHelper's xUtils request. After a send, the input is cleared and the whole list is
 * fetched again, so the screen shows the server's copy rather than a local append. BaseActivity
 * drives the order: initView binds the views and adapter, initListen wires the send button, and
 * processLogic does the first load.
 */
package com.vallanex.clouddownload.chaui.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.ui.base.BaseActivity;
import com.vallanex.clouddownload.utils.APICommon;
import com.vallanex.download.tool.DataParseTools;
import com.vallanex.download.tool.NetWorkHelper;
import com.vallanex.download.tool.SPUtils;
import com.vallanex.download.tool.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.xutils.http.RequestParams;

/**
 * 在线客服：列出本机用户（userId）与客服的消息，发送新消息后重新拉取。
 */
public class ChatActivity extends BaseActivity {
    RecyclerView mMessageRv;
    EditText mMessageEt;
    /**
     * Each message is a string map whose "time" key holds epoch milliseconds as text and whose
     * "message" key holds the body. getMessage replaces this list wholesale, and it is the
     * adapter's only data.
     */
    private final List<Map<String, String>> mMessages = new ArrayList<>();
    /**
     * SimpleDateFormat is not thread-safe; here it is used only from onBindViewHolder.
     */
    private final SimpleDateFormat mTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> mAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // RecyclerView.ViewHolder is abstract, so an empty subclass is created. Child views
            // are looked up by id on every bind instead of being cached.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Map<String, String> item = mMessages.get(position);
            // A missing time shows as an empty string. Otherwise the text is parsed as epoch
            // milliseconds and formatted with mTimeFormat.
            String time = item.get("time");
            ((TextView) holder.itemView.findViewById(R.id.item_chat_time_tv))
                    .setText(time == null ? "" : mTimeFormat.format(new Date(Long.parseLong(time))));
            ((TextView) holder.itemView.findViewById(R.id.item_chat_content_tv)).setText(item.get("message"));
        }

        @Override
        public int getItemCount() {
            return mMessages.size();
        }
    };

    @Override
    protected int getContentId() {
        return R.layout.activity_chat;
    }

    /**
     * No extras are read, so there is nothing to prepare here.
     */
    @Override
    public void initData(Bundle savedInstanceState) {

    }

    @Override
    public void initView() {
        setTitle("在线客服");
        mMessageRv = findViewById(R.id.chat_rv);
        mMessageEt = findViewById(R.id.chat_et);
        // The adapter is attached while the list is still empty; rows appear once getMessage fills
        // it.
        mMessageRv.setAdapter(mAdapter);
    }

    @Override
    public void initListen() {
        findViewById(R.id.chat_send_tv).setOnClickListener(v -> {
            // The trimmed text is what gets sent, so leading and trailing spaces never reach the
            // server.
            String message = mMessageEt.getText().toString().trim();
            // After trimming, an empty or whitespace-only input shows a toast instead of sending a
            // request.
            if (StringUtils.isBlank(message)) {
                ToastUtil.showToast(this, "输入不能为空");
                return;
            }
            RequestParams params = NetWorkHelper.getInstance().getXParams(APICommon.SEND_MESSAGE);
            params.addBodyParameter("userId", SPUtils.getSingleValue());
            params.addBodyParameter("message", message);
            // In the result callback the input is cleared and the list reloaded. The sent message
            // appears only when the server returns it.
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

    /**
     * Fetches every message for this user id. It is called on the first show and after each send.
     */
    private void getMessage() {
        RequestParams params = NetWorkHelper.getInstance().getXParams(APICommon.GET_MESSAGE);
        params.addBodyParameter("userId", SPUtils.getSingleValue());
        NetWorkHelper.getInstance().requestByXutils(this, params, result -> {
            // The server's data is parsed as a JSON array of string-to-string maps.
            List<Map<String, String>> list = DataParseTools.gson.fromJson(result.getData(),
                    new TypeToken<List<Map<String, String>>>() {
                    }.getType());
            // Clearing first makes each load a full replacement, so repeated loads never duplicate
            // rows.
            mMessages.clear();
            mMessages.addAll(list);
            mAdapter.notifyDataSetChanged();
            // Scrolls to the last item, which is the newest. An empty list is skipped, where the
            // index would be -1.
            if (!mMessages.isEmpty()) {
                mMessageRv.scrollToPosition(mMessages.size() - 1);
            }
        });
    }
}
