/*
 * Stand-in for the phone's own API (Nokia UI), on top of MicroEmulator's MIDP: the backlight and
 * the vibra. The host has neither, so these calls do nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int num, int level) {
    }

    public static void startVibra(int frequency, long duration) {
    }

    public static void stopVibra() {
    }
}
