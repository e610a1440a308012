/*
 * Stand-in for com.samsung.util.Vibration, the Samsung phone's device API that no registry
 * serves. It says that vibration is supported and keeps the last request; nothing vibrates.
 */
package com.samsung.util;

public class Vibration
{
    public static int duration;
    public static int strength;

    public static boolean isSupported() {
        return true;
    }

    /**
     * Only records the request, where the device API vibrates the phone.
     */
    public static void start(int duration, int strength) {
        Vibration.duration = duration;
        Vibration.strength = strength;
    }
}
