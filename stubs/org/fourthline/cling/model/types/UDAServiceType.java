// Stands in for Cling's UDA service type (org.fourthline.cling, not served): a standard UPnP service, version 1.
package org.fourthline.cling.model.types;

public class UDAServiceType extends ServiceType {
    public UDAServiceType(String type) {
        super("schemas-upnp-org", type, 1);
    }
}
