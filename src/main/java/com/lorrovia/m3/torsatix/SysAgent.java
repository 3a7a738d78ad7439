/*
 * Picks a system agent by whether the native library is loaded, logs which source and version it
 * uses, then has that agent load its counters.
 */
package com.lorrovia.m3.torsatix;

import mvx.os.wm.PerfMon;
import mvx.util.KQLOG;

/**
 * Picks the native or the JMX system agent and loads its counters.
 */
public class SysAgent implements PerfMon.IModule {

    PerfMon.IModule im = null;

    public void loadCounters() {
        if( ! torsatix.SysInfo.isLibraryLoaded() ){
            KQLOG.I("Using JMX system information, version: " + torsatix.jmx.SysInfo.getVersion() );
            im = new torsatix.jmx.SysAgent();
        }else {
            KQLOG.I("Using native system information, version: " + torsatix.SysInfo.getVersion());
            im = new torsatix.SysAgent();
        }

        // Runs after either branch, and each call builds a new agent first.
        im.loadCounters();
    }

}
