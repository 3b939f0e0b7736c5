/*
 * Casting screen. processLogic registers a registry listener, starts a device search and shows the
 * devices already known; each added device rebuilds the list on the UI thread. Tapping a device
 * makes it ClingManager's selection and sends SetAVTransportURI, then Play, for the URL from the
 * intent, with the result shown as a toast. onDestroy removes the listener.
 */
package com.vallanex.clouddownload.dlan.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.dlan.entity.IDevice;
import com.vallanex.clouddownload.dlan.service.manager.ClingManager;
import com.vallanex.clouddownload.dlan.util.ClingUtils;
import com.vallanex.clouddownload.ui.base.BaseActivity;
import com.vallanex.download.tool.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.registry.RegistryListener;
import org.fourthline.cling.support.avtransport.callback.Play;
import org.fourthline.cling.support.avtransport.callback.SetAVTransportURI;

/**
 * 投屏：列出 ClingManager 搜到的渲染设备，把传入的地址投到选中的设备上播放。
 */
public class DLANAct extends BaseActivity {
    /**
     * Intent key for the media address; startAct is the method that fills it.
     */
    private static final String EXTRA_URL = "url";

    private String mUrl;
    private View mHintTv;
    private final List<IDevice<Device>> mDevices = new ArrayList<>();
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> mAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dlan, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The item layout's root is cast to TextView and shows the device's display string.
            IDevice<Device> device = mDevices.get(position);
            ((TextView) holder.itemView).setText(device.getDevice().getDisplayString());
            // The click listener is set on every bind, so a recycled row always casts to the
            // device now in it.
            holder.itemView.setOnClickListener(v -> cast(device));
        }

        @Override
        public int getItemCount() {
            return mDevices.size();
        }
    };

    private final RegistryListener mRegistryListener = new RegistryListener() {
        @Override
        public void deviceAdded(Registry registry, Device device) {
            // Posts to the UI thread because the adapter and hint view must be touched only there.
            runOnUiThread(() -> refreshDevices());
        }
    };

    public static void startAct(Context context, String url) {
        Intent intent = new Intent(context, DLANAct.class);
        intent.putExtra(EXTRA_URL, url);
        context.startActivity(intent);
    }

    @Override
    protected int getContentId() {
        return R.layout.ac_dlan;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // Null when the activity is started without startAct.
        mUrl = getIntent().getStringExtra(EXTRA_URL);
    }

    @Override
    public void initView() {
        setTitle("投屏");
        mHintTv = findViewById(R.id.ac_dlan_hint_tv);
        ((RecyclerView) findViewById(R.id.ac_dlan_rv)).setAdapter(mAdapter);
    }

    @Override
    public void initListen() {
    }

    @Override
    public void processLogic() {
        // The listener is added before the search so that devices it finds are not missed. The
        // refresh that follows shows devices already in the registry from earlier searches.
        ClingUtils.getControlPoint().getRegistry().addListener(mRegistryListener);
        ClingManager.getInstance().searchDevices();
        refreshDevices();
    }

    private void refreshDevices() {
        mDevices.clear();
        mDevices.addAll(ClingManager.getInstance().getDmrDevices());
        // The hint is visible only while no device is listed.
        mHintTv.setVisibility(mDevices.isEmpty() ? View.VISIBLE : View.GONE);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 选中设备后先设置播放地址，成功后再发播放指令。
     */
    private void cast(IDevice<Device> device) {
        // The selection is stored first because findServiceFromSelectedDevice reads it.
        ClingManager.getInstance().setSelectedDevice(device);
        Service service = ClingUtils.findServiceFromSelectedDevice(ClingManager.AV_TRANSPORT_SERVICE);
        ControlPoint controlPoint = ClingUtils.getControlPoint();
        // Play is sent only after the URI is accepted. A failure at either step goes to castFailed
        // with Cling's message.
        controlPoint.execute(new SetAVTransportURI(service, mUrl) {
            @Override
            public void success() {
                controlPoint.execute(new Play(service) {
                    @Override
                    public void success() {
                        ToastUtil.showToast(DLANAct.this, "投屏成功");
                    }

                    @Override
                    public void failure(String defaultMsg) {
                        castFailed(defaultMsg);
                    }
                });
            }

            @Override
            public void failure(String defaultMsg) {
                castFailed(defaultMsg);
            }
        });
    }

    private void castFailed(String msg) {
        ToastUtil.showToast(this, "投屏失败：" + msg);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops registry callbacks into this finished activity. The search and ClingManager's
        // stored selection are left as they are.
        ClingUtils.getControlPoint().getRegistry().removeListener(mRegistryListener);
    }
}
