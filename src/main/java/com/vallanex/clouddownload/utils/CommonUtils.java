/*
 * Static helpers shared across the app. They keep search history in the LitePal table, turn typed
 * text into a loadable URL or a search URL, pull suffixes and links out of URLs, map theme numbers
 * to names, open a full-screen image browser and handle first-run consent. showPriDialog gates
 * startup: until the stored flag is "1" it shows the consent dialog, and only after acceptance
 * does priComplete start the analytics, download, X5 web core and database layers before the
 * caller's runnable runs. UIDelete removes a download task together with its files, play records
 * and subtitle tasks tied to its URL, then posts an EventBus message with code 1101.
 */
package com.vallanex.clouddownload.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.baidu.mobstat.StatService;
import com.blankj.utilcode.util.ObjectUtils;
import com.vallanex.clouddownload.ApplicationData;
import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.ai.SRTHelper;
import com.vallanex.clouddownload.db.DBPlayHelper;
import com.vallanex.clouddownload.db.DBZMHelper;
import com.vallanex.clouddownload.db.DbReportHelper;
import com.vallanex.clouddownload.model.SearchHistoryBean;
import com.vallanex.clouddownload.model.ZmTaskId;
import com.vallanex.clouddownload.ui.dialog.PriDialog;
import com.vallanex.download.DownloadInit;
import com.vallanex.download.db.XUtilsDBBase;
import com.vallanex.download.model.EventBusMessage;
import com.vallanex.download.parser.app.entity.DownloadInfo;
import com.vallanex.download.parser.app.util.FileUtil;
import com.vallanex.download.tool.DataParseTools;
import com.maning.imagebrowserlibrary.MNImageBrowser;
import com.maning.imagebrowserlibrary.listeners.OnClickListener;
import com.maning.imagebrowserlibrary.listeners.OnLongClickListener;
import com.maning.imagebrowserlibrary.listeners.OnPageChangeListener;
import com.maning.imagebrowserlibrary.model.ImageBrowserConfig;
import com.tencent.smtt.sdk.QbSdk;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.litepal.LitePal;
import org.xutils.x;

public class CommonUtils {

	
	/**
	 * Scheme prefixes that converKeywordLoadOrSearch uses both to detect a URL and to build one.
	 */
	private static final String    HTTPS = "https://";
    private static final String 	FILE  = "file://";
    private static final String 	HTTP  = "http://";
	
	/**
	 * Keeps one row per search term: when a row with this name exists, only the first match gets
	 * its timestamp refreshed, so a repeated term adds no second row.
	 */
	public static void addHistory(String history) {
		List<SearchHistoryBean> list = LitePal.where("name = ?",history).find(SearchHistoryBean.class);

		if(ObjectUtils.isNotEmpty(list)) {
			SearchHistoryBean bean = list.get(0);
			bean.setTimestamp(System.currentTimeMillis());
			bean.update(bean.getId());
		}else {
			SearchHistoryBean bean = new SearchHistoryBean();
			bean.setName(history);
			bean.setTimestamp(System.currentTimeMillis());
			bean.save();
		}
	}
	
	/**
	 * Looks up a color resource named after the theme plus "_backup", e.g. "blue" resolves
	 * R.color.blue_backup; getIdentifier returns 0 when no such resource exists.
	 */
	public static int getThemeColorId(Context mContext,String color) {
		return mContext.getResources().getIdentifier(color+"_backup", "color", mContext.getPackageName());
	}
	
	/**
	 * Opens the full-screen browser over imageList at position, with a custom overlay holding a
	 * close button and an "n/total" counter; view is the element passed to show for the
	 * transition.
	 */
	public static void lookImageView(Context context, ArrayList<String> imageList, View view, int position){
		// 转场动画的类型
		ImageBrowserConfig.TransformType transformType = ImageBrowserConfig.TransformType.Transform_Default;
		// 指示器类型
		ImageBrowserConfig.IndicatorType indicatorType = ImageBrowserConfig.IndicatorType.Indicator_Number;
		//屏幕旋转
		ImageBrowserConfig.ScreenOrientationType screenOrientationType = ImageBrowserConfig.ScreenOrientationType.Screenorientation_Default;
		//ImageEngine
		GlideImageEngine imageEngine = new GlideImageEngine();
		//自定义View
		View customFragment = LayoutInflater.from(context).inflate(R.layout.layout_custom_view, null);
		//关闭按钮
		ImageView iv_close = customFragment.findViewById(R.id.iv_close);
		//数字角标
		TextView tv_number_indicator = customFragment.findViewById(R.id.tv_number_indicator);

		//关闭按钮点击监听
		iv_close.setOnClickListener(v -> MNImageBrowser.finishImageBrowser());

		// The counter is 1-based: opening index 2 of 5 images shows "3/5", and onPageSelected
		// keeps it in step the same way.
		tv_number_indicator.setText((position + 1) + "/" + imageList.size());
		//点击监听
		OnClickListener onClickListener = new OnClickListener() {
			@Override
			public void onClick(FragmentActivity fragmentActivity, ImageView view1, int position1, String imageUrl) {
			}
		};
		//长按监听
		OnLongClickListener longClickListener = new OnLongClickListener() {
			@Override
			public void onLongClick(FragmentActivity fragmentActivity, ImageView view1, int position1, String imageUrl) {
			}
		};
		//页面切换监听
		OnPageChangeListener pageChangeListener = new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position1) {
				if (tv_number_indicator != null) {
					// The total is read back from the browser's own list, so it matches what the
					// browser is showing.
					tv_number_indicator.setText((position1 + 1) + "/" + MNImageBrowser.getImageList().size());
				}
			}
		};
		//显示
		MNImageBrowser.with(context)
				//转场动画的类型
				.setTransformType(transformType)
				//指示器类型
				.setIndicatorType(indicatorType)
				//不隐藏指示器
				.setIndicatorHide(false)
				//自定义图片界面蒙层 View(如果需要设置蒙层点击事件在自定义的View中设置即可)
				.setCustomShadeView(customFragment)
				//自定义进度条布局
				.setCustomProgressViewLayoutID(0)
				//当前位置
				.setCurrentPosition(position)
				//ImageEngine
				.setImageEngine(imageEngine)
				//图片数据列表
				.setImageList(imageList)
				//屏幕旋转
				.setScreenOrientationType(screenOrientationType)
				//点击监听
				.setOnClickListener(onClickListener)
				//长按监听
				.setOnLongClickListener(longClickListener)
				//页面切换监听
				.setOnPageChangeListener(pageChangeListener)
				//是否全屏显示（简单理解：是否显示状态栏）
				.setFullScreenMode(true)
				//开启下拉手势
				.setOpenPullDownGestureEffect(true)
				//开始显示
				.show(view);
	}
	
	public static String parseSuffix(String url) {
        try {
            //是否包括了参数
            Pattern p = Pattern.compile("\\S*[?]\\S*");
            Matcher m = p.matcher(url);

            //取到最后一个的片段
            String[] sp = url.split("/");
            String end = sp[sp.length - 1];

            String suffix;
            if (m.find()) {
                //有参数获取 .png
                String[] end_sp = end.split("\\?");

                // A segment made only of '?' characters splits into an empty array, and that
                // returns null instead of a suffix.
                if (ObjectUtils.isEmpty(end_sp))
                    return null;

                String[] parts = end_sp[0].split("\\.");
                suffix = parts[parts.length - 1];
            } else {
                String[] strings = end.split("\\.");
                if (strings.length == 1) {
                    suffix = end.split("\\.")[0];
                } else {
                    suffix = strings[strings.length - 1];
                }
            }

            return suffix;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only after an exception, e.g. a null url or one made only of slashes, whose
        // split is empty; the input comes back unchanged.
        return url;
    }
	
	
	/**
	 * Collects each substring that starts with http, https, ftp, gopher, telnet or file in any
	 * case, followed by ':' and slashes or backslashes, in the order found; a null input throws.
	 */
	public static List<String> extractUrls(String input) {
        List<String> result = new ArrayList<String>();

        String pattern = "((https?|ftp|gopher|telnet|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)";

        Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(input);
        while (m.find()) {
            result.add(input.substring(m.start(0), m.end(0)));
        }

        return result;
    }
	
	/**
	 * Maps the stored theme number to the color name getThemeColorId expects: 1 pink, 2 purple, 3
	 * blue, 4 green, 5 green_light, 6 yellow, 7 orange, 8 red; any other value gives null.
	 */
	public static String getTheme(Context mContext) {
		if(ThemeHelper.getTheme(mContext)==3) {
			return "blue";
		}else if(ThemeHelper.getTheme(mContext)==2) {
			return "purple";
		}else if(ThemeHelper.getTheme(mContext)==4) {
			return "green";
		}else if(ThemeHelper.getTheme(mContext)==5) {
			return "green_light";
		}else if(ThemeHelper.getTheme(mContext)==6) {
			return "yellow";
		}else if(ThemeHelper.getTheme(mContext)==7) {
			return "orange";
		}else if(ThemeHelper.getTheme(mContext)==8) {
			return "red";
		}else if(ThemeHelper.getTheme(mContext)==1) {
			return "pink";
		}
		
		return null;
	}
	
	
	 /**
	  * Reads a string from the app's manifest meta-data under name; "360" comes back only when the
	  * lookup throws, e.g. when metaData is null, while a missing key yields null.
	  */
	 public static String getMateData(Context context,String name) {

	        String channelName="360";
	        ApplicationInfo appInfo = null;
	        try {
	            appInfo = context. getPackageManager(). getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

	            channelName = appInfo.metaData.getString(name);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        return channelName;
	 
	    }
	 
	 public static String converKeywordLoadOrSearch(String text) {
			
			int searchKeyword = 0;
			int IsURL = 0 ;
			String input= text.trim();
			
			if (input.startsWith("www.")) {
				input = HTTP + input;
			} else if (input.startsWith("ftp.")) {
				input = "ftp://" + input;
			}
			boolean isDot = input.contains(".");
			boolean isNumeric = TextUtils.isDigitsOnly(input.replace(".",""));
			isNumeric = isNumeric && input.replace(".","").length() >= 4 && input.contains(".");
			boolean isAbout = input.contains("about:");
			boolean isURL = input.startsWith("ftp://") || input.startsWith(HTTP) || input.startsWith(FILE) || input.startsWith(HTTPS) || isNumeric;
			// By operator precedence this reads (no space and a dot) or "about:"; so "hello
			// world.com" is searched while "a.b" is treated as an address.
			boolean isRealSearch = !input.contains(" ") && isDot || isAbout;

			if (isNumeric
					&& (!input.startsWith(HTTP) || !input.startsWith(HTTPS))) {
				input = HTTP + input;
			}
			// 不像网址的输入按关键词搜索
			if (!isRealSearch) {
				searchKeyword = 1;
			} else {
				// isURL was computed before the prefixing above and already includes isNumeric, so
				// a numeric address is not prefixed a second time below.
				if (isURL) {
					IsURL = 1;
				}
			}
			StringBuilder url;
			if (searchKeyword == 1) {
				try {
					// The whole input is percent-encoded as UTF-8 before it goes into the search
					// query, e.g. "cat video" becomes "wd=cat+video&ie=UTF-8".
					input = URLEncoder.encode(input, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				url = new StringBuilder("http://www.baidu.com/s?wd=");
				url.append(input).append("&ie=UTF-8");
				input = url.toString();
			} else if (IsURL == 0) {
				url = new StringBuilder("http://");
				url.append(input);
				input = url.toString();
			}
			return input;
		}
	 
	 
	 /**
	  * 获取软键盘的状态
	  */
	 public static boolean isSoftShowing(Activity activity) {
	     //获取当屏幕内容的高度
	     int screenHeight = activity.getWindow().getDecorView().getHeight();
	     //获取View可见区域的bottom
	     Rect rect = new Rect();
	     activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

	     // The keyboard counts as showing when the visible frame ends above two thirds of the
	     // decor height; with an 1800 px decor view, a visible bottom under 1200 means shown.
	     return screenHeight * 2 / 3 > rect.bottom;
	 }
	 
	 
	 /**
	  * Starts the SDKs that wait for consent, in this order: analytics, the download module, the
	  * X5 web core with its loader settings, channel statistics, then xUtils, its database and the
	  * report database.
	  */
	 public static void priComplete(Context context) {
			//友盟
			UMConfigure.init(context, UMConfigure.DEVICE_TYPE_PHONE, "");	
			MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);

			DownloadInit downloadInit = new DownloadInit();

			// Uses the global application context because init takes an Application, whatever kind
			// of context the caller passed.
			downloadInit.init((Application) ApplicationData.globalContext);				
				
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("use_speedy_classloader", true);
			map.put("use_dexloader_service", true);
			QbSdk.initTbsSettings(map);
			QbSdk.setDownloadWithoutWifi(true);
			QbSdk.initX5Environment(context,  x5InitCallback);
			// Channel statistics run for every channel except "tencent", tagged with the stored
			// channel name.
			if(!SPUtils.getChannel().equals("tencent")) {
				StatService.setAuthorizedState(context, false);
				StatService.setAppChannel(context, SPUtils.getChannel(),true);
				StatService.autoTrace(context);
			}
					
			// xUtils must be initialised before XUtilsDBBase asks for its DbManager.
			x.Ext.init((Application) ApplicationData.globalContext);
			XUtilsDBBase.getInstance().getDbManager();
			DbReportHelper.init();
		}
		
		/**
		 * Only logs the X5 start results; nothing in this class waits on them.
		 */
		static  QbSdk.PreInitCallback x5InitCallback = new QbSdk.PreInitCallback() {
			@Override
			public void onViewInitFinished(boolean isX5Core) {
				//x5内核初始化完成的回调
				Log.e("lxy_test", "x5 "+isX5Core);
			}
			
			@Override
			public void onCoreInitFinished() {
				Log.e("lxy_test", "x5 ok");
			}
		};
		
		/**
		 * Consent counts as given only when the stored "one_opne_app" value is exactly "1"; the
		 * default "0" means first run.
		 */
		public static boolean isPri() {
			String isOne = SPUtils.getData("one_opne_app", "0");
			if(!isOne.equals("1")) {
				return false;
			}else {
				return true;
			}
		}
		
		/**
		 * On first run the accept callback stores "1", runs priComplete and then runnable, in that
		 * order, so the SDKs are up before the caller goes on. Once consent is stored, runnable
		 * runs at once and priComplete is not called here.
		 */
		public  static void showPriDialog(Context context,Runnable runnable) {
			boolean isPri = isPri();
			if(!isPri) {
				PriDialog dialog = new PriDialog(context,()->{
					SPUtils.putData("one_opne_app", "1");
					priComplete(context);
					runnable.run();
				});
				// Not cancelable, so the back key cannot dismiss consent and leave runnable unrun.
				dialog.setCancelable(false);
				dialog.show();
			}else {
				runnable.run();
			}
		}
		
		/**
		 * 删除下载任务及其文件
		 */
		public static void UIDelete(DownloadInfo info) {
			try {

				// Path and URL are read before the task is deleted; the URL keys the play-record
				// and subtitle-task cleanup below.
				String path = info.getFileSavePath();
				String url = DataParseTools.getUrlByTaskInfo(info);
				DownloadInit.downloadManager.deleteTask(info.getTaskId());
				// When isVV is true, up to three files sit beside path: the merged "<path>.mp4",
				// the video "<path>1.mp4" and the audio "<path>.mp3"; each is removed only if
				// present.
				if (info.isVV()) {
					String mergedPath = path + ".mp4";
					String videoPath = path + "1.mp4";
					String audioPath = path + ".mp3";
					if (new File(mergedPath).exists()) {
						FileUtil.deleteFile(mergedPath);
					}
					if (new File(videoPath).exists()) {
						FileUtil.deleteFile(videoPath);
					}
					if (new File(audioPath).exists()) {
						FileUtil.deleteFile(audioPath);
					}
				} else if (info.isZm()) {
					// A subtitle row keeps its video's save path: only its .srt beside the video goes.
					FileUtil.deleteFile(SRTHelper.srtPath(url));
					DBZMHelper.getInstance().delete(info.getTaskId());
				}else {
					// Any other task owns a single file at path.
					FileUtil.deleteFile(path);
				}
				Log.e("debug_tag", "stop_task");

				DBPlayHelper.getInstance().deleteDataByUrl(url);
				// Subtitle tasks stored under this URL are deleted too, so removing a video also
				// drops its subtitle downloads.
				List<ZmTaskId> list = DBZMHelper.getInstance().getAllDataByPath(url);
				if (list.size() > 0) {
					for (ZmTaskId zt : list) {
						DownloadInit.downloadManager.deleteTask(zt.getTaskId());
					}
				}
				// Posted only after every deletion succeeds; any exception above is printed and
				// skips the rest, including this message.
				EventBus.getDefault().post(new EventBusMessage(1101));
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
}
