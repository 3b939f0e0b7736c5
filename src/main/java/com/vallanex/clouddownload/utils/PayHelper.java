/*
 * Wraps the server calls for VIP access and payment. isThrough asks the server whether the user
 * may use a resource and then passes the reply on, shows a blocked notice, or sends the user to
 * login or VIP top-up. The two order methods fetch server-built payment data and hand results back
 * through the caller's Handler, tagged SDK_PAY_FLAG or SDK_WECHAT_FLAG. isVIP records a successful
 * VIP check in preferences, and every request carries the stored username.
 */
package com.vallanex.clouddownload.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.kongzue.dialog.v3.MessageDialog;
import com.vallanex.clouddownload.common.Constants;
import com.vallanex.clouddownload.ui.act.LoginAct;
import com.vallanex.clouddownload.ui.act.VipTopupAct;
import com.vallanex.download.tool.NetWorkHelper;
import com.vallanex.download.tool.ToastUtil;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.xutils.http.RequestParams;

public class PayHelper {
	/**
	 * Created eagerly when the class loads, so getInstance just returns it.
	 */
	private static PayHelper payHelper = new PayHelper();

	private PayHelper() {

	}

	public static synchronized PayHelper getInstance() {
		return payHelper;
	}
	
	public void isThrough(boolean isProgree,Activity activity,String word,String resource_url,int isAdd, NetWorkHelper.ICallBack callBack) {
		if (StringUtils.isNotBlank(resource_url)) {
			// The URL is lower-cased before it is logged and sent.
			resource_url = resource_url.toLowerCase();
		}
		String isWW = SPUtils.getData("IS_WW", "1");
		// When "GOOGLE" is "1" and "IS_WW" is "0", only a notice dialog is shown, with no request
		// and no callback; activity must then be an AppCompatActivity or the cast throws.
		if(SPUtils.getData("GOOGLE", "0").equals("1")&&isWW.equals("0")) {
			MessageDialog.show((AppCompatActivity) activity,"提示","您的网络环境异常，云雀不支持下载外网信息，请您自觉遵守网络法律法规，关闭网络代理，重启app后使用");
		}else {
			Log.e("lxy_q", resource_url);
			RequestParams params = NetWorkHelper.getInstance().getXParams(APICommon.IS_THROUGH);
			params.addBodyParameter("username", SPUtils.getData("username", ""));
			params.addBodyParameter("isadd", ""+isAdd);
			params.addBodyParameter("resource_url", resource_url);
			params.addBodyParameter("word", word);
			
			NetWorkHelper.getInstance().requestVIP(isProgree,activity, params, true, (it)->{
				if (it.isSuccess()) {
					// A successful reply whose message is "401" counts as blocked content: a toast
					// is shown and callBack is not called.
					if(StringUtils.isNotBlank(it.getMessage())&&it.getMessage().equals("401")) {
						ToastUtil.showToast(activity, "该内容由于存在违规可能，净网管控中，无法下载/搜索");
					}else {
						callBack.onCallBack(it);
					}
				} else {
					// On failure, a user who is not logged in goes to LoginAct with VipTopupAct's
					// class name as "className"; a logged-in user goes straight to VipTopupAct.
					// Both get the reply data as "vip_card_data".
					if (!"1".equals(SPUtils.getData("loginStatus", "0"))) {
						Intent intent = new Intent(activity, LoginAct.class);
						intent.putExtra("vip_card_data", it.getData());
						intent.putExtra("className", VipTopupAct.class.getName());
						activity.startActivity(intent);
						return;
					}
					Intent intent = new Intent(activity, VipTopupAct.class);
					intent.putExtra("vip_card_data", it.getData());
					activity.startActivity(intent);
				}
			});
		}
		
	}
	
	/**
	 * 支付宝获取订单信息
	 */
	public void reqZfbOrderInfo(Context context,String goodsName,Handler mHandler) {
		RequestParams params = NetWorkHelper.getInstance().getXParams(APICommon.GET_ALI_PAY);
		params.addBodyParameter("goods_name", goodsName);
		params.addBodyParameter("user_name", SPUtils.getData("username",""));
		NetWorkHelper.getInstance().requestByXutils(params, (it)->{
			// payV2 blocks until the payment finishes, so it runs on a new thread, and the result
			// map reaches the caller as a message with what = SDK_PAY_FLAG on mHandler.
			Runnable payRunnable = () -> {
				// context must be an Activity, or this cast throws on the payment thread.
				PayTask alipay = new PayTask((Activity) context);
				Map<String, String> result = alipay.payV2(it.getData(), true);
				Log.i("msp", result.toString());

				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				mHandler.sendMessage(msg);
			};

			Thread payThread = new Thread(payRunnable);
			payThread.start();
		});
	}
	
	/**
	 * Message codes the caller's Handler receives: SDK_PAY_FLAG carries the Alipay result map,
	 * SDK_WECHAT_FLAG the WeChat order reply.
	 */
	public static final int SDK_PAY_FLAG = 1;
	public static final int SDK_WECHAT_FLAG=0;
	/*
	 * 微信支付
	 */
	public void reqWeChatOrderInfo(Context context,String vipType,Handler mHandler) {
		IWXAPI api = WXAPIFactory.createWXAPI(context, Constants.APP_ID, false);
		RequestParams params = NetWorkHelper.getInstance().getXParams(APICommon.WECHAT_PAY);
		params.addBodyParameter("viptype", vipType);
		params.addBodyParameter("pagename", SPUtils.getPageName(context));
		params.addBodyParameter("user_name", SPUtils.getData("username",""));
		// One Message is built up front and sent exactly once on every path, always with what =
		// SDK_WECHAT_FLAG and the raw reply as obj, so what alone does not tell success from
		// failure; the handler must inspect obj.
		Message msg = new Message();
		NetWorkHelper.getInstance().requestByXutilsNotCheckResult(context, params,true, (it)->{
			if(it.isSuccess()) {
				String data = it.getData();
				// Gson parses the order data into a map whose fields are copied into the PayReq; a
				// null or empty data string gives null, and then no request is sent.
				Map<String,String> map = new Gson().fromJson(data,Map.class);
				if(map!=null) {
					String appId = map.get("appid");
					String partnerId = map.get("partnerid");
					String prepayId = map.get("prepayid");
					String packageValue = map.get("package");
					String nonceStr = map.get("noncestr");
					String timeStamp = map.get("timestamp");
					String extData = map.get("extdata");
					String sign = map.get("sign");

					PayReq request = new PayReq();
					request.appId = appId;
					request.partnerId = partnerId;
					request.prepayId= prepayId;
					request.packageValue = packageValue;
					request.nonceStr= nonceStr;
					request.timeStamp= timeStamp;
					request.extData	= extData;
					request.sign= sign;
					if(api.sendReq(request)) {
						msg.what = SDK_WECHAT_FLAG;
						msg.obj = it;
						mHandler.sendMessage(msg);
					}else {
						msg.what = SDK_WECHAT_FLAG;
						msg.obj = it;
						mHandler.sendMessage(msg);
					}
				}else {
					msg.what = SDK_WECHAT_FLAG;
					msg.obj = it;
					mHandler.sendMessage(msg);
				}	
			}else {
				msg.what = SDK_WECHAT_FLAG;
				msg.obj = it;
				mHandler.sendMessage(msg);
			}
		});
	}
	
	/**
	 * Any successful reply stores "is_type_user" as "yes"; a failure leaves the stored value
	 * alone, and callBack runs in both cases.
	 */
	public void isVIP(NetWorkHelper.ICallBackByString callBack) {
		RequestParams params = NetWorkHelper.getInstance().getXParams(APICommon.GET_VIP_INFO);
		params.addBodyParameter("user_id", SPUtils.getSingleValue());
		params.addBodyParameter("user_name", SPUtils.getData("username",""));
		NetWorkHelper.getInstance().requestByXutilsNotCheckResult(params, (it)->{
			if(it.isSuccess()) {
				SPUtils.putData("is_type_user", "yes");
			}
			callBack.onCallBack(it);
		});
	}
	
}
