// Stands in for Cling's AVTransport Play action (org.fourthline.cling, not served): starts the URI set before.
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.meta.Service;

public abstract class Play extends ActionCallback {
    public Play(Service service) {
        super(service, "Play", null);
    }
}
