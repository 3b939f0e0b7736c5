// Stands in for Cling's registry listener (org.fourthline.cling, not served): told of each device discovered.
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.Device;

public interface RegistryListener {
    void deviceAdded(Registry registry, Device device);
}
