// Stands in for Cling's control point (org.fourthline.cling, not served): search() discovers the LocalRenderer of this
// machine into the registry, and execute() sends an action to a device's service.
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.LocalRenderer;
import org.fourthline.cling.registry.Registry;

public class ControlPoint {
    private final Registry registry;

    public ControlPoint(Registry registry) {
        this.registry = registry;
    }

    public Registry getRegistry() {
        return registry;
    }

    public void search() {
        registry.addDevice(LocalRenderer.getInstance());
    }

    /** Runs the action on the calling thread; the callback hears the outcome before this returns. */
    public void execute(ActionCallback callback) {
        callback.run();
    }
}
