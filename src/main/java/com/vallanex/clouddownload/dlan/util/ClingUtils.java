/*
 * Helpers for the DLNA casting code. They reach the control point and the selected renderer's
 * services held by ClingManager, and they prepare M3U8 playlists before handing a URL to DLANAct
 * for casting or to PlayAct for local playback. For a playlist, both start methods fetch its text
 * and look up each key reference returned by M3U8Util.getKey in DBKeyHelper. They rewrite each
 * reference to a URL on this app's web server, save the result as dlan.m3u8 in the save directory
 * and open that file's server URL. Both methods write the same file, so each call replaces the
 * previous playlist.
 */
package com.vallanex.clouddownload.dlan.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.vallanex.clouddownload.dlan.entity.IControlPoint;
import com.vallanex.clouddownload.dlan.entity.IDevice;
import com.vallanex.clouddownload.dlan.service.manager.ClingManager;
import com.vallanex.clouddownload.dlan.ui.DLANAct;
import com.vallanex.clouddownload.ui.act.PlayAct;
import com.vallanex.download.DownloadInit;
import com.vallanex.download.db.DBKeyHelper;
import com.vallanex.download.model.KeyDataInfo;
import com.vallanex.download.parser.app.util.FileUtil;
import com.vallanex.download.parser.app.util.M3U8Util;
import com.vallanex.download.tool.NetWorkHelper;
import com.vallanex.download.tool.SPUtils;

import java.io.File;
import java.util.List;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.ServiceType;

public class ClingUtils {

     /**
      * Returns null when ClingManager has no control point yet; otherwise unwraps the Cling
      * ControlPoint from its IControlPoint holder.
      */
     public static ControlPoint getControlPoint() {
         IControlPoint<ControlPoint> controlPoint = ClingManager.getInstance().getControlPoint();
         if (Utils.isNull(controlPoint)) return null;
         return controlPoint.getControlPoint();
     }

    /**
     * Null when no renderer is selected; otherwise the selected device's service of the given
     * type.
     */
    public static Service findServiceFromSelectedDevice(ServiceType serviceType) {
        IDevice<Device> device = ClingManager.getInstance().getSelectedDevice();
        if (Utils.isNull(device)) return null;
        return device.getDevice().findService(serviceType);
    }

   /**
    * Looks up the AV transport service on the given device rather than the selected one, so the
    * device must not be null.
    */
   public static Service findAVTServiceByDevice(Device device){
       return device.findService(ClingManager.AV_TRANSPORT_SERVICE);
   }

    /**
     * The address at which a renderer on the network reaches this device's web server: its Wi-Fi
     * address (127.0.0.1 would be the renderer itself), or the loopback address without one.
     */
    public static String webServerUrl(Context context) {
        int ip = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getIpAddress();
        return "http://" + (ip == 0 ? "127.0.0.1" : Formatter.formatIpAddress(ip)) + ":" + DownloadInit.appConfig.webServerPort;
    }

    public static void startM3U8DLAN(Context context, String url) {
        NetWorkHelper.synNetByOkhttpGet(context, url, new NetWorkHelper.INetCallBack() {
            @Override
            public void onResponse(String result) throws Exception {
                List<String> listKey = M3U8Util.getKey(url, result);
                // Without any key references the playlist needs no rewriting, and the original URL
                // is cast directly.
                if (listKey.size() == 0) {
                    DLANAct.startAct(context, url);
                } else {
                    String server = webServerUrl(context);
                    for (String s : listKey) {
                        KeyDataInfo keyDataInfo = DBKeyHelper.getInstance().getData(s);
                        // String.replace rewrites every occurrence of the reference in the
                        // playlist text, not only the first.
                        result = result.replace(s, server + keyDataInfo.getKeyPath().replace(SPUtils.getSavePath(), ""));
                    }
                    String filePath = SPUtils.getSavePath() + File.separator + "dlan.m3u8";
                    FileUtil.stringToFile(result, filePath);
                    String dlanUrl = server + filePath;
                    // Removing the save-path prefix leaves the file's path below the save
                    // directory, here /dlan.m3u8, appended to the server address.
                    dlanUrl = dlanUrl.replace(SPUtils.getSavePath(), "");
                    DLANAct.startAct(context, dlanUrl);
                }
            }
        });
    }

    public static void startM3U8Play(Context context, String url) {
        NetWorkHelper.synNetByOkhttpGet(context, url, new NetWorkHelper.INetCallBack() {
            @Override
            public void onResponse(String result) throws Exception {
                List<String> listKey = M3U8Util.getKey(url, result);
                if (listKey.size() == 0) {
                    PlayAct.startAct(context, url);
                } else {
                    for (String s : listKey) {
                        KeyDataInfo keyDataInfo = DBKeyHelper.getInstance().getData(s);
                        // Playback happens on this device, so loopback is used instead of the
                        // Wi-Fi address that a remote renderer would need.
                        result = result.replace(s, "http://127.0.0.1:" + DownloadInit.appConfig.webServerPort + keyDataInfo.getKeyPath().replace(SPUtils.getSavePath(), ""));
                    }
                    String filePath = SPUtils.getSavePath() + File.separator + "dlan.m3u8";
                    FileUtil.stringToFile(result, filePath);
                    String dlanUrl = "http://127.0.0.1:" + DownloadInit.appConfig.webServerPort + filePath;
                    dlanUrl = dlanUrl.replace(SPUtils.getSavePath(), "");
                    PlayAct.startAct(context, dlanUrl);
                }
            }
        });
    }
}
