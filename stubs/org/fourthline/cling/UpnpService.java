// Stands in for Cling (org.fourthline.cling, UPnP/DLNA, not served) and a DLNA renderer on the network: the UPnP stack
// whose registry lists the renderers that its control point discovers.
package org.fourthline.cling;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

public interface UpnpService {
    Registry getRegistry();

    ControlPoint getControlPoint();
}
