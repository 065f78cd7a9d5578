/*
 * Wraps the observer's admin liveness check for one machine as a Callable, so a retry helper can
 * poll it until it reports true.
 */
package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.machine.ServerMachine;

import java.util.concurrent.Callable;

class MachineAliveCallable implements Callable<Boolean> {

    final ServerMachine machine;
    final ServerUpgradeObserver observer;

    MachineAliveCallable(ServerUpgradeObserver observer, ServerMachine machine) {
        this.observer = observer;
        this.machine = machine;
    }

    @Override
    public Boolean call() throws Exception {
        // Delegates to isAdminAlive, which probes an HTTP address derived from the machine's admin
        // URL.
        return observer.isAdminAlive(machine);
    }
}
