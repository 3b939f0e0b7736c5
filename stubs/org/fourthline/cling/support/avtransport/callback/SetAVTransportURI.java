// Stands in for Cling's AVTransport SetAVTransportURI action (org.fourthline.cling, not served): tells the renderer
// which URI to play.
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.meta.Service;

public abstract class SetAVTransportURI extends ActionCallback {
    public SetAVTransportURI(Service service, String uri) {
        super(service, "SetAVTransportURI", uri);
    }
}
