// Stands in for a DLNA media renderer (a TV or box on the network, a device that is not rebuilt): the one renderer
// that the Cling stand-in discovers on this machine. It plays nothing; it keeps the URI it was told to play and its
// transport state, which getCurrentURI() and getTransportState() read back.
package org.fourthline.cling;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UDAServiceType;

public class LocalRenderer extends Device {
    private static final LocalRenderer INSTANCE = new LocalRenderer();
    private String currentURI;
    private String transportState = "NO_MEDIA_PRESENT";

    private LocalRenderer() {
        super("本机DLNA播放器", new Service(new UDAServiceType("AVTransport")));
    }

    public static LocalRenderer getInstance() {
        return INSTANCE;
    }

    public synchronized String getCurrentURI() {
        return currentURI;
    }

    /** NO_MEDIA_PRESENT, STOPPED after SetAVTransportURI, PLAYING after Play. */
    public synchronized String getTransportState() {
        return transportState;
    }

    @Override
    public synchronized void invoke(Service service, String action, String argument) throws Exception {
        switch (action) {
            case "SetAVTransportURI":
                currentURI = argument;
                transportState = "STOPPED";
                break;
            case "Play":
                if (currentURI == null) throw new Exception("没有可播放的媒体");
                transportState = "PLAYING";
                break;
            default:
                throw new Exception("不支持的操作: " + action);
        }
    }
}
