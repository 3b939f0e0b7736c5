// Stands in for Cling's device (org.fourthline.cling, not served): a named device with its services, which carries out
// the actions sent to them.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.ServiceType;

public abstract class Device {
    private final String displayString;
    private final Service[] services;

    protected Device(String displayString, Service... services) {
        this.displayString = displayString;
        this.services = services;
        for (Service service : services) {
            service.device = this;
        }
    }

    public String getDisplayString() {
        return displayString;
    }

    /** Null when the device has no service of this type. */
    public Service findService(ServiceType serviceType) {
        for (Service service : services) {
            if (service.getServiceType().equals(serviceType)) return service;
        }
        return null;
    }

    /** Carries out an action sent to one of this device's services; throws with the reason when it refuses. */
    public abstract void invoke(Service service, String action, String argument) throws Exception;
}
