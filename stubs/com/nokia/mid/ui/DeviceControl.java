package com.nokia.mid.ui;

/**
 * Stand-in for the phone's Nokia UI API: there is no vibrator, so each call prints one line.
 */
public class DeviceControl {

    public static void startVibra(int freq, long duration) {
        System.out.println("DeviceControl.startVibra(" + freq + ", " + duration + ")");
    }
}
