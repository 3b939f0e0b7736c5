/*
 * Shows search suggestions for a typed keyword in a RecyclerView, with an extra open-URL row when
 * the keyword contains a dot. The constructor seeds the rows from the keyword alone. updateData
 * replaces them with suggestions, putting the keyword first if it is absent and the open-URL row
 * last. buildDisplay renders each row, tinting either the appended open-URL label or the part of a
 * suggestion after the keyword with a color resolved once from the theme. Taps on rows whose value
 * is "打开网址" go to ICallBack.onResponse, and all others go to onSuggestClick with the row's key.
 */
package com.vallanex.clouddownload.ui.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.model.HintData;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索联想词适配器
 */
public class SearchHintWordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * updateData swaps in a new list rather than mutating this one.
     */
    private List<HintData> mData;
    /**
     * A null keyword becomes "", so the startsWith and contains calls below never see null.
     */
    private final String keyword;
    private final ICallBack iCallBack;
    /**
     * The color is resolved once at construction, so later theme changes do not reach rows built
     * by this adapter.
     */
    private final int suffixColor;

    public SearchHintWordAdapter(Context context, String keyword, ICallBack iCallBack) {
        this.keyword = keyword == null ? "" : keyword;
        this.iCallBack = iCallBack;
        this.suffixColor = resolveSuffixColor(context);
        this.mData = new ArrayList<>();
        // keyword 非空时先放入列表；含 "." 时追加打开网址行
        if (!this.keyword.isEmpty()) {
            // For example, "cat" yields one row, while "a.com" yields a plain row plus an open-URL
            // row with the same key. An empty keyword yields no rows.
            mData.add(new HintData(this.keyword, ""));
            if (this.keyword.contains(".")){
                mData.add(new HintData(this.keyword, "打开网址"));
            }
        }
    }

    /**
     * 刷新列表：跳过空项，列表中没有 keyword 时把它插到首位，
     * keyword 含 "." 时在末尾追加打开网址行。
     */
    public void updateData(List<String> hintList) {
        // A null or empty list leaves the current rows as they are rather than clearing them.
        if (hintList == null || hintList.isEmpty()) {
            return;
        }
        List<HintData> newData = new ArrayList<>();
        boolean hasKeyword = false;
        for (String item : hintList) {
            // Null and empty suggestions are dropped, but duplicates are kept in order.
            if (TextUtils.isEmpty(item)) continue;
            newData.add(new HintData(item, ""));
            // Only an exact, case-sensitive match counts as the keyword already being present.
            if (item.equals(keyword)) {
                hasKeyword = true;
            }
        }
        if (!hasKeyword && !keyword.isEmpty()) {
            // For example, keyword "ca" with hints ["cat","car"] gives rows ca, cat, car. Keyword
            // "x.io" with hints ["x.io"] gives x.io, then the x.io open-URL row.
            newData.add(0, new HintData(keyword, ""));
        }
        if (keyword.contains(".")) {
            newData.add(new HintData(keyword, "打开网址"));
        }
        // This happens only when every hint was empty and the keyword is empty too, in which case
        // the old rows stay.
        if (newData.isEmpty()) {
            return;
        }
        mData = newData;
        notifyDataSetChanged();
    }

    /**
     * 从主题里解析用作后缀染色的 "次要文字色"。
     * 当 attr 未定义时回退到固定灰色 #9AA0A6。
     */
    private static int resolveSuffixColor(Context context) {
        TypedValue typedValue = new TypedValue();
        // With resolveRefs true, attribute references are followed, and the resolved data is used
        // directly as an ARGB color.
        if (context.getTheme().resolveAttribute(R.attr.textSecondary, typedValue, true)) {
            return typedValue.data;
        }
        // An opaque gray is used when the theme does not define the attribute.
        return 0xFF9AA0A6;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hint, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ViewHolder) holder).setData(position);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Hint 行构造：
     * - 打开网址行：追加染色的「  打开网址」后缀
     * - 联想词行：以 keyword 开头时，keyword 之后的部分染色
     */
    private CharSequence buildDisplay(HintData hintData, boolean isOpenUrl) {
        if (isOpenUrl) {
            SpannableStringBuilder hint = new SpannableStringBuilder(hintData.getKey());
            // The span starts at the end of the key, so only the appended label is tinted. For key
            // "a.com" (length 5) plus the 6-character label, the span covers 5..11.
            int start = hint.length();
            hint.append("  打开网址");
            hint.setSpan(new ForegroundColorSpan(suffixColor), start, hint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return hint;
        } else {
            // 联想词：keyword 之后的部分染为后缀色
            String hintWord = hintData.getKey();
            // A null key renders as empty text instead of throwing.
            if (hintWord == null) return "";
            // For keyword "ca" and hint "cat", only "t" (2..3) is tinted. A hint equal to the
            // keyword, or one that does not start with it, is shown plain.
            if (!keyword.isEmpty() && hintWord.startsWith(keyword) && hintWord.length() > keyword.length()) {
                SpannableStringBuilder hint = new SpannableStringBuilder(hintWord);
                hint.setSpan(new ForegroundColorSpan(suffixColor), keyword.length(), hintWord.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                return hint;
            }
            return hintWord;
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView textView0;
        RelativeLayout mLin;

        public ViewHolder(View itemView) {
            super(itemView);
            textView0 = itemView.findViewById(R.id.item_hint_0);
            mLin = itemView.findViewById(R.id.item_lin);
        }

        public void setData(final int p) {
            HintData hintData = mData.get(p);
            // The row kind is decided only by the value string, so a suggestion row always has an
            // empty value.
            boolean isOpenUrl = "打开网址".equals(hintData.getValue());
            textView0.setText(buildDisplay(hintData, isOpenUrl));
            // The listener is replaced on each bind and captures this bind's hintData and
            // isOpenUrl.
            mLin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Exceptions thrown by the callbacks are printed and swallowed, so a failing
                    // handler does not crash the click.
                    try {
                        if (isOpenUrl) {
                            // 打开网址行
                            iCallBack.onResponse(hintData);
                        } else {
                            // 联想词行
                            iCallBack.onSuggestClick(hintData.getKey());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Both methods are called from row click listeners and so run on the main thread.
     */
    public interface ICallBack {
        /**
         * 用户点 HintData.value 为 "打开网址" 的行。
         */
        void onResponse(HintData hintData);

        /**
         * 用户点联想词行。
         */
        void onSuggestClick(String word);
    }
}
