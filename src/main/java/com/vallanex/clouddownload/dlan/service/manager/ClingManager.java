/*
 * Process-wide holder of one Cling UpnpService. searchDevices sends a search through its control
 * point, and found devices land in the service's registry. getDmrDevices filters that registry to
 * devices offering AVTransport. The device the user picks is kept here so that other code can
 * fetch its services.
 */
package com.vallanex.clouddownload.dlan.service.manager;

import com.vallanex.clouddownload.dlan.entity.IControlPoint;
import com.vallanex.clouddownload.dlan.entity.IDevice;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.UpnpServiceImpl;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.model.types.UDAServiceType;

/**
 * 投屏（DLNA）：持有 UPnP 服务，搜索渲染设备（带 AVTransport 服务的设备），记住用户选中的设备。
 * 投屏动作由 ClingUtils 取控制点和选中设备的服务后发出。
 */
public class ClingManager {

    /**
     * Devices are filtered by this service type, and DLANAct uses the same type to find the
     * service it sends commands to.
     */
    public static final ServiceType AV_TRANSPORT_SERVICE = new UDAServiceType("AVTransport");

    private static final ClingManager INSTANCE = new ClingManager();

    private final UpnpService upnpService = new UpnpServiceImpl();

    private IDevice<Device> selectedDevice;

    private ClingManager() {
    }

    public static ClingManager getInstance() {
        return INSTANCE;
    }

    /** 发起搜索，发现的设备进入注册表 */
    public void searchDevices() {
        // Returns at once; devices appear in the registry later, so callers must re-read the
        // registry or listen to it.
        upnpService.getControlPoint().search();
    }

    /** 已发现的可投屏设备 */
    public List<IDevice<Device>> getDmrDevices() {
        List<IDevice<Device>> list = new ArrayList<>();
        // Each call wraps every device in a new lambda, so wrappers from different calls are not
        // equal; compare them by getDevice().
        for (Device device : upnpService.getRegistry().getDevices(AV_TRANSPORT_SERVICE)) {
            list.add(() -> device);
        }
        return list;
    }

    public IControlPoint<ControlPoint> getControlPoint() {
        // The method reference reads the control point on each call instead of caching it.
        return upnpService::getControlPoint;
    }

    /** 未选设备时为 null */
    public IDevice<Device> getSelectedDevice() {
        return selectedDevice;
    }

    /**
     * Passing null clears the selection, and getSelectedDevice then returns null.
     */
    public void setSelectedDevice(IDevice<Device> device) {
        selectedDevice = device;
    }
}
