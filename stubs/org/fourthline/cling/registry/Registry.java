// Stands in for Cling's registry (org.fourthline.cling, not served): the devices discovered so far.
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.types.ServiceType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Registry {
    private final List<Device> devices = new CopyOnWriteArrayList<>();
    private final List<RegistryListener> listeners = new CopyOnWriteArrayList<>();

    /** The devices that offer a service of this type. */
    public Collection<Device> getDevices(ServiceType serviceType) {
        List<Device> found = new ArrayList<>();
        for (Device device : devices) {
            if (device.findService(serviceType) != null) found.add(device);
        }
        return found;
    }

    public void addListener(RegistryListener listener) {
        listeners.add(listener);
    }

    public void removeListener(RegistryListener listener) {
        listeners.remove(listener);
    }

    /** Adds a device not yet known and tells the listeners. */
    public void addDevice(Device device) {
        if (devices.contains(device)) return;
        devices.add(device);
        for (RegistryListener listener : listeners) {
            listener.deviceAdded(this, device);
        }
    }
}
