/*
 * Settings screen that reads stored preferences into its controls and writes each change back to
 * SPUtils at once. initView fills the save-path label and two switches from stored values.
 * initListen builds both filter spinners, restores their stored labels and attaches the click and
 * change listeners. The save path is chosen through a two-item dialog that asks for storage
 * permission, then stores either a fixed DCIM folder or a folder picked in LFilePicker; setPathUI
 * turns whichever path results into a short label. The notification label is refreshed in
 * onResume, so it reflects the permission state after returning from other screens.
 */
package com.vallanex.clouddownload.ui.act;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.ui.base.BaseActivity;
import com.vallanex.clouddownload.ui.dialog.ItemSelectDialog;
import com.vallanex.clouddownload.utils.SPUtils;
import com.vallanex.clouddownload.utils.ThemeUtils;
import com.vallanex.download.tool.NetWorkHelper;
import com.vallanex.download.tool.PermissionsUtils;
import com.vallanex.download.tool.ToastUtil;
import com.leon.lfilepickerlibrary.LFilePicker;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.angmarch.views.NiceSpinner;
import org.angmarch.views.OnSpinnerItemSelectedListener;

public class SettingAct extends BaseActivity {

    /**
     * Row that opens the save-location dialog; the chosen location is shown in mPathTv.
     */
    @BindView(R.id.ac_set_path)
    LinearLayout mChangePathLin;
    @BindView(R.id.ac_set_path_tv)
    TextView mPathTv;
    @BindView(R.id.ac_set_nof_tv)
    TextView mNofTv;
    @BindView(R.id.ac_set_nof)
    LinearLayout mNofLin;

    /**
     * Switches mirroring the boolean preferences AUTO_SHOW_DIALOG_KEY and OPEN_PC_WEB.
     */
    @BindView(R.id.ac_set_sb)
    Switch mShowPopSb;
    @BindView(R.id.ac_set_s_pc)
    Switch mShowPcSb;

    /**
     * mSpinner holds the duration filter labels and mSpinnerSize the size filter labels; each
     * stores its selected label as a string.
     */
    @BindView(R.id.ac_search_img_spinner)
    NiceSpinner mSpinner;
    @BindView(R.id.ac_search_img_spinner_1)
    NiceSpinner mSpinnerSize;

    @Override
    protected int getContentId() {
        return R.layout.ac_set;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The label is set from the permission check on every resume, so it updates after the user
        // comes back from a permission request; while the field is null no views are bound and
        // nothing is changed.
        if (mNofTv == null) {
            return;
        }
        if (!XXPermissions.isGranted(this, "android.permission.NOTIFICATION_SERVICE")) {
            mNofTv.setText("开启后台稳定下载");
        } else {
            mNofTv.setText("开启后台稳定下载(已开启)");
        }
    }

    @Override
    public void initData(Bundle savedInstanceState) {

    }

    @Override
    public void initView() {
        setTitle("设置");
        setPathUI(SPUtils.getSavePath());
        // Defaults apply when nothing is stored yet: the auto-show switch starts on and the
        // OPEN_PC_WEB switch starts off.
        boolean bPop = SPUtils.getData("AUTO_SHOW_DIALOG_KEY", true);
        mShowPopSb.setChecked(bPop);
        boolean pc = SPUtils.getData("OPEN_PC_WEB", false);
        mShowPcSb.setChecked(pc);
    }

    @Override
    public void initListen() {
        // The spinners are filled, restored and given their listeners here, alongside the other
        // click and change listeners.
        initSp();
        initSizeSp();
        mNofLin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No callback is passed; the outcome only shows up when onResume re-reads the
                // permission and updates mNofTv.
                PermissionsUtils.reqNotify(SettingAct.this,null);
            }
        });

        mChangePathLin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 选择保存位置：相册或自定义目录
                List<String> items = new ArrayList<>();
                items.add("保存到相册");
                items.add("自定义地址");
                // The callback receives the chosen item's text, so the case labels in the switch
                // below must match the strings added to items exactly; any other text does
                // nothing.
                ItemSelectDialog dialog = new ItemSelectDialog(SettingAct.this, items, new NetWorkHelper.INetCallBack() {
                    @Override
                    public void onResponse(String res) throws Exception {
                        switch (res) {
                            case "保存到相册":
                                PermissionsUtils.reqManagePermissions(SettingAct.this, new OnPermissionCallback() {
                                    @Override
                                    public void onGranted(List<String> permissions, boolean allGranted) {
                                        // This path must stay identical to defaultPath in
                                        // setPathUI, or the label would show the folder name
                                        // instead of the album label.
                                        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator + "YQDownload";
                                        setPathUI(path);
                                        SPUtils.setSavePath(path);
                                        ToastUtil.showToast(SettingAct.this, "修改成功");
                                    }
                                });
                                break;
                            case "自定义地址":
                                PermissionsUtils.reqManagePermissions(SettingAct.this, new OnPermissionCallback() {
                                    @Override
                                    public void onGranted(List<String> permissions, boolean allGranted) {
                                        // Opens the picker in single-selection mode at the current
                                        // save path; the chosen path arrives in onCall, where it
                                        // is shown and stored.
                                        new LFilePicker()
                                                .withActivity(SettingAct.this)
                                                .withRequestCode(1010)
                                                .withMutilyMode(false)
                                                .withChooseMode(false)
                                                .withBackgroundColor("#1DB1F5")
                                                .withStartPath(SPUtils.getSavePath())
                                                .withPathCall(new LFilePicker.IPathCall() {
                                                    @Override
                                                    public void onCall(String data) {
                                                        setPathUI(data);
                                                        SPUtils.setSavePath(data);
                                                    }
                                                })
                                                .start();
                                    }
                                });
                                break;
                        }
                    }
                });
                dialog.show();
            }
        });

        // Each toggle is written to SPUtils immediately, with no separate save step.
        mShowPopSb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SPUtils.putData("AUTO_SHOW_DIALOG_KEY", isChecked);
            }
        });

        mShowPcSb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SPUtils.putData("OPEN_PC_WEB", isChecked);
            }
        });
    }

    /**
     * Shows only the last path segment. For example, /storage/emulated/0/Movies shows .../Movies,
     * /storage/emulated/0 ends in 0 and shows .../sdcard, and the DCIM YQDownload folder shows the
     * album label. String.split drops trailing empty strings, so a trailing slash still yields the
     * folder name.
     */
    public void setPathUI(String path) {
        String[] split = path.split("/");
        String lastPath = split[split.length - 1];
        String endPath = lastPath.equals("0") ? "sdcard" : lastPath;
        String defaultPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator + "YQDownload";
        endPath = path.equals(defaultPath) ? "相册" : endPath;
        mPathTv.setText(".../" + endPath);
    }

    @Override
    public void processLogic() {

    }

    public void initSp() {
        List<String> durationLabels = new ArrayList<>();
        durationLabels.add("长度不限");
        durationLabels.add("大于3秒");
        durationLabels.add("大于5秒");
        durationLabels.add("大于10秒");
        durationLabels.add("大于15秒");
        durationLabels.add("大于60秒");
        // Reflection writes the dropdown item selector before the list is attached, and the anchor
        // and popup styling is applied after it.
        prepareSpinnerStyle(mSpinner);
        mSpinner.attachDataSource(durationLabels);
        finishSpinnerStyle(mSpinner);

        // The stored value is a label, not an index, so it is matched against the list; if nothing
        // matches, setSelectedIndex is not called and the spinner keeps its initial selection.
        String data = SPUtils.getData("SHOW_POP_KEY", "长度不限");
        for (int i = 0; i < durationLabels.size(); i++) {
            if (data.equals(durationLabels.get(i))) {
                mSpinner.setSelectedIndex(i);
                break;
            }
        }

        mSpinner.setOnSpinnerItemSelectedListener(new OnSpinnerItemSelectedListener() {
            @Override
            public void onItemSelected(NiceSpinner parent, View view, int position, long id) {
                // position indexes durationLabels, so this list must stay in the order given to
                // attachDataSource. The label itself is what gets persisted.
                String s = durationLabels.get(position);
                SPUtils.putData("SHOW_POP_KEY",s);
                switch (s) {
                    case "长度不限":

                        break;
                    case "大于3秒":

                        break;
                    case "大于5秒":

                        break;
                    case "大于10秒":

                        break;
                    case "大于15秒":

                        break;
                    case "大于60秒":

                        break;
                }
            }
        });
    }

    public void initSizeSp() {
        List<String> sizeLabels = new ArrayList<>();
        sizeLabels.add("大小不限");
        sizeLabels.add("大于100kb");
        sizeLabels.add("大于300kb");
        sizeLabels.add("大于1mb");
        sizeLabels.add("大于10mb");
        sizeLabels.add("大于20mb");
        prepareSpinnerStyle(mSpinnerSize);
        mSpinnerSize.attachDataSource(sizeLabels);
        finishSpinnerStyle(mSpinnerSize);

        // Restores the size filter the same way; the default is the first, no-limit label.
        String data = SPUtils.getData("SHOW_POP_SIZE_KEY", "大小不限");
        for (int i = 0; i < sizeLabels.size(); i++) {
            if (data.equals(sizeLabels.get(i))) {
                mSpinnerSize.setSelectedIndex(i);
                break;
            }
        }

        mSpinnerSize.setOnSpinnerItemSelectedListener(new OnSpinnerItemSelectedListener() {
            @Override
            public void onItemSelected(NiceSpinner parent, View view, int position, long id) {
                // Like the duration spinner, position indexes sizeLabels: choosing position 3
                // stores the fourth label, the 1 MB one, under SHOW_POP_SIZE_KEY.
                String s = sizeLabels.get(position);
                SPUtils.putData("SHOW_POP_SIZE_KEY",s);
                switch (s) {
                    case "大小不限":

                        break;
                    case "大于100kb":

                        break;
                    case "大于300kb":

                        break;
                    case "大于1mb":

                        break;
                    case "大于10mb":

                        break;
                    case "大于20mb":

                        break;
                }
            }
        });
    }

    /**
     * Starts this screen from the given Context with an intent that carries no extras.
     */
    public static void startAct(Context context) {
        Intent intent = new Intent(context, SettingAct.class);
        context.startActivity(intent);
    }

    @Override
    public int getStatusBarColorAttr() {
        // Returns a theme attribute, not a color, for the status bar.
        return R.attr.bgCard;
    }

    private void prepareSpinnerStyle(NiceSpinner spinner) {
        setNiceSpinnerBackgroundSelector(spinner, R.drawable.bg_setting_spinner_dropdown_item);
    }

    private void finishSpinnerStyle(NiceSpinner spinner) {
        // Text and arrow share the secondary text color, resolved against this activity's theme.
        int textColor = ThemeUtils.color(this, R.attr.textSecondary);

        spinner.setBackgroundResource(R.drawable.bg_setting_spinner_anchor);
        spinner.setTextColor(textColor);
        spinner.setTextSize(14f);
        spinner.setArrowTintColor(textColor);

        styleSpinnerPopup(spinner);
    }

    /**
     * Writes the spinner's private backgroundSelector field by reflection; if the field is missing
     * or not an int, the exception is printed and the spinner keeps its own selector.
     */
    private void setNiceSpinnerBackgroundSelector(NiceSpinner spinner, int backgroundRes) {
        try {
            Field field = NiceSpinner.class.getDeclaredField("backgroundSelector");
            field.setAccessible(true);
            field.setInt(spinner, backgroundRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the private listView and popupWindow fields by reflection and restyles whichever is
     * non-null. The list gets the popup background, no dividers, a transparent cache hint and the
     * item selector, and the window gets the same background. A reflection failure is printed and
     * skips the rest of the styling.
     */
    private void styleSpinnerPopup(NiceSpinner spinner) {
        try {
            Field listViewField = NiceSpinner.class.getDeclaredField("listView");
            listViewField.setAccessible(true);
            ListView listView = (ListView) listViewField.get(spinner);
            if (listView != null) {
                listView.setBackgroundResource(R.drawable.bg_setting_spinner_popup);
                listView.setCacheColorHint(Color.TRANSPARENT);
                listView.setDivider(null);
                listView.setSelector(R.drawable.bg_setting_spinner_dropdown_item);
            }

            Field popupField = NiceSpinner.class.getDeclaredField("popupWindow");
            popupField.setAccessible(true);
            PopupWindow popupWindow = (PopupWindow) popupField.get(spinner);
            if (popupWindow != null) {
                popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.bg_setting_spinner_popup));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
