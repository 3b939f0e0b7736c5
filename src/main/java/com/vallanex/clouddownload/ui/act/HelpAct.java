/*
 * Help screen that sets its title and fills a text view with a support message that includes a
 * customer-service QQ number.
 */
package com.vallanex.clouddownload.ui.act;

import android.os.Bundle;
import android.widget.TextView;

import butterknife.BindView;

import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.ui.base.BaseActivity;
import com.vallanex.clouddownload.utils.SPUtils;

public class HelpAct extends BaseActivity {

	@BindView(R.id.ac_help_qq_tv)
	TextView mQQTv;

	@Override
	protected int getContentId() {
		return R.layout.ac_help;
	}

	@Override
	public void initView() {
		// The number comes from SPUtils under the key feedback_qq, with a literal passed as the
		// default value.
		mQQTv.setText("如果以上答案不能解决您的问题，请您联系我们的人工客服，客服QQ：" + SPUtils.getData("feedback_qq", "123456789") + "（客服上班时间为周一至周五白天，客服不在线时您可以预先留言，我们会在看到您的消息后及时回复！）");
	}

	@Override
	public void initListen() {

	}

	@Override
	public void initData(Bundle savedInstanceState) {
		setTitle("使用帮助");
	}

	@Override
	public void processLogic() {

	}
}
