/*
 * Stand-in for the Nokia UI API's DeviceControl, which no package registry serves. A phone's
 * vibra and lights are a device, so these calls do no hardware work: each prints itself on
 * standard output, so a run shows what the phone would do.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void startVibra(int frequency, long duration) {
        System.out.println("DeviceControl.startVibra(" + frequency + ", " + duration + ")");
    }

    public static void setLights(int light, int level) {
        System.out.println("DeviceControl.setLights(" + light + ", " + level + ")");
    }
}
