/*
 * Wraps a check of whether one machine's real-time state is STARTED as a Callable, so a retry
 * helper can poll it at fixed intervals.
 */
package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;

import java.util.concurrent.Callable;

class MachineStartedCallable implements Callable<Boolean> {

    final ServerMachineManager serverMachineManager;
    final ServerMachine serverMachine;
    final ServerUpgradeObserver observer;

    MachineStartedCallable(ServerUpgradeObserver observer, ServerMachineManager serverMachineManager, ServerMachine serverMachine) {
        this.observer = observer;
        this.serverMachineManager = serverMachineManager;
        this.serverMachine = serverMachine;
    }

    @Override
    public Boolean call() throws Exception {
        // Looks up the status again on each call, so repeated polls see state changes; any other
        // state yields false, while a null status or state throws instead.
        return serverMachineManager.getServerMachineStatus(serverMachine.getMachineName()).getRealTimeState().equals(State.STARTED);
    }
}
