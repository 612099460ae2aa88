/*
 * Stand-in for the audio device sample's list entry, written for this project from MainActivity's
 * calls (the sample code is not served by any registry): one audio device, shown by its name.
 */
package com.google.sample.audio_device;

public class AudioDeviceListEntry {

    private final int deviceId;
    private final String name;

    public AudioDeviceListEntry(int deviceId, String name) {
        this.deviceId = deviceId;
        this.name = name;
    }

    /**
     * The device id, 0 for the default device.
     */
    public int getId() {
        return deviceId;
    }

    @Override
    public String toString() {
        return name;
    }
}
