// Stands in for Cling's action callback (org.fourthline.cling, not served): one action sent to a service's device,
// whose outcome comes back through success() or failure().
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.model.meta.Service;

public abstract class ActionCallback implements Runnable {
    private final Service service;
    private final String action;
    private final String argument;

    protected ActionCallback(Service service, String action, String argument) {
        this.service = service;
        this.action = action;
        this.argument = argument;
    }

    @Override
    public void run() {
        try {
            service.getDevice().invoke(service, action, argument);
        } catch (Exception e) {
            failure(e.getMessage());
            return;
        }
        success();
    }

    /** Called when the device carried the action out. */
    public void success() {
    }

    /** Called with the reason when the device refused the action. */
    public abstract void failure(String defaultMsg);
}
