/*
 * Drives a start screen where tiles and a search bar open other activities. A navigation list is
 * built from JSON saved in preferences, and a bar offers to open the text from SPUtils.paste()
 * when it starts with http. initView builds the navigation list once, initListen wires the clicks,
 * and initZt refreshes the paste bar after a short delay. Text opened from that bar is saved under
 * the ztb_open key, and initZt compares against that key so the same text is not offered again. A
 * request-100 activity result with a codedContent extra is also opened in BrowAct.
 */
package com.vallanex.clouddownload.ui.fg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.google.gson.reflect.TypeToken;
import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.model.NavigationInfo;
import com.vallanex.clouddownload.ui.act.AddTaskAct;
import com.vallanex.clouddownload.ui.act.BrowAct;
import com.vallanex.clouddownload.ui.act.RecordAct;
import com.vallanex.clouddownload.ui.act.SearchAct;
import com.vallanex.clouddownload.ui.act.StarAct;
import com.vallanex.clouddownload.ui.act.WaterMarkAct;
import com.vallanex.clouddownload.ui.adapter.MainRecyclerAdapter;
import com.vallanex.clouddownload.ui.base.BaseFragment;
import com.vallanex.clouddownload.utils.CommonUtils;
import com.vallanex.clouddownload.utils.DensityUtil;
import com.vallanex.download.tool.DataParseTools;
import com.vallanex.download.tool.SPUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ExceptionFg extends BaseFragment implements BaseFragment.IBackListener {
    @BindView(R.id.fg_index_type_0_lin)
    LinearLayout mTypeScanLin;
    @BindView(R.id.fg_index_type_1_lin)
    LinearLayout mTypeStarLin;
    @BindView(R.id.fg_index_type_2_lin)
    LinearLayout mRecordLin;
    @BindView(R.id.fg_index_type_3_lin)
    LinearLayout mAddM3U8Lin;
    @BindView(R.id.fg_index_search_lin1)
    LinearLayout mEdit;
    @BindView(R.id.fg_index_appedit_iv)
    ImageView mSearchImgIv;
    @BindView(R.id.fg_index_cancel_tv)
    TextView mCancelTv;
    @BindView(R.id.fg_index_search_lin)
    LinearLayout mEditHintLin;
    @BindView(R.id.fg_index_top_lin)
    LinearLayout mTopLin;
    @BindView(R.id.fg_index_search_rv)
    RelativeLayout mSearchRv;
    @BindView(R.id.fg_index_navigation_tv)
    TextView mNavigationTv;
    @BindView(R.id.fg_exception_rv)
    RecyclerView mNavigationRv;
    @BindView(R.id.fg_exception_top_re)
    LinearLayout mTopTitleLin;
    @BindView(R.id.fg_index_zt_tv)
    TextView mZtTv;

    /**
     * Created with the fragment and used only to run the delayed check in initZt.
     */
    private Handler mHandler = new Handler();

    @Override
    protected int getContentId() {
        return R.layout.fg_index;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void initView() {
        //获取导航数据初始化
        initNavigationData();
    }

    @Override
    public void initData(Bundle savedInstanceState) {

    }

    @Override
    public void initListen() {
        //去水印
        mTypeScanLin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(WaterMarkAct.class);
            }
        });

        mTypeStarLin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(StarAct.class);
            }
        });

        //下载记录
        mRecordLin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(RecordAct.class);
            }
        });

        //添加M3U8
        mAddM3U8Lin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(AddTaskAct.class);
            }
        });
        //搜索
        mSearchRv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(SearchAct.class);
            }
        });
        //打开粘贴内容
        mZtTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving the text under ztb_open before opening it is what makes initZt hide the
                // bar for this same text the next time.
                String text = SPUtils.paste();
                com.vallanex.clouddownload.utils.SPUtils.putData("ztb_open", text);
                BrowAct.startBrow(getActivity(), text);
                CommonUtils.addHistory(text);
            }
        });
    }

    @Override
    public void processLogic() throws Exception {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 100 with RESULT_OK is handled. A result without extras is ignored, and
        // any exception while reading it is printed and swallowed.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            try {
                Bundle extras = data.getExtras();
                if (extras == null) {
                    return;
                }
                if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        // The codedContent string goes to BrowAct as it is, with no check that it
                        // starts with http.
                        String content = data.getStringExtra("codedContent");
                        BrowAct.startBrow(getContext(), content);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * 获取导航数据
     */
    public void initNavigationData() {
        try {
            //获取导航数据 然后分类
            String navigationStr = com.vallanex.clouddownload.utils.SPUtils.getData("NAVIGATION_KEY", "");
            // Four cases fall back to the layout without navigation: a blank value, the literal
            // string null or NULL, or the oppo channel. In that case the title block gets a 220 dp
            // top margin, the navigation title is hidden, and no adapter is set.
            if (StringUtils.isBlank(navigationStr) || navigationStr.equals("null") ||
                    navigationStr.equals("NULL") || com.vallanex.clouddownload.utils.SPUtils.getChannel().equals("oppo")) {
                // The cast assumes mTopTitleLin sits inside a RelativeLayout. A different parent
                // would throw and end up in the catch below.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mTopTitleLin.getLayoutParams();
                layoutParams.topMargin = DensityUtil.dp2px(220);
                mTopTitleLin.setLayoutParams(layoutParams);
                mNavigationTv.setVisibility(View.GONE);
                return;
            }
            //导航数据
            Type listType = new TypeToken<ArrayList<NavigationInfo>>() {
            }.getType();
            List<NavigationInfo> navigationInfos = DataParseTools.gson.fromJson(navigationStr, listType);
            // LinkedHashMap keeps site types in the order they first appear, and each list keeps
            // the input order. For example, items typed A, B, A become A holding the first and
            // third items, then B holding the second.
            Map<String, List<NavigationInfo>> maps = new LinkedHashMap<>();
            for (NavigationInfo info : navigationInfos) {
                String type = info.getSiteType();
                List<NavigationInfo> infos = maps.get(type);
                if (infos == null) {
                    infos = new ArrayList<>();
                }
                infos.add(info);
                maps.put(type, infos);
            }
            MainRecyclerAdapter adapter = new MainRecyclerAdapter(getContext(), maps);
            mNavigationRv.setLayoutManager(new LinearLayoutManager(getContext()));
            mNavigationRv.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void initZt() {
        //获取到 复制板的内容 如果是 http:// 或者https://
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    String text = SPUtils.paste();
                    Log.e("text11", text);
                    String lastOpened = com.vallanex.clouddownload.utils.SPUtils.getData("ztb_open", "");
                    if (text.startsWith("http") && !lastOpened.equals(text)) {
                        // The preview is cut to at most 16 characters and HTML-escaped before it
                        // goes into the markup. A 40-character text shows its first 16 characters
                        // then two dots, and a 10-character text shows all 10 then the dots.
                        mZtTv.setText(Html.fromHtml("<font color='#1DB1F5'>打开粘贴内容:</font>" + "<font color='#777777'>" + TextUtils.htmlEncode(text.substring(0, Math.min(16, text.length()))) + "..</font>"));
                        mZtTv.setVisibility(View.VISIBLE);
                    } else {
                        mZtTv.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 300);

    }
}
