/*
 * Stand-in for the audio device sample's spinner, written for this project from MainActivity's
 * calls (the sample code is not served by any registry): lists the default device and the devices
 * that AudioManager reports for one direction.
 */
package com.google.sample.audio_device;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

public class AudioDeviceSpinner extends Spinner {

    private final ArrayAdapter<AudioDeviceListEntry> adapter;

    public AudioDeviceSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(adapter);
    }

    /**
     * Fills the list for AudioManager.GET_DEVICES_INPUTS or GET_DEVICES_OUTPUTS. The default
     * device, id 0 as AAudio reports it, comes first.
     */
    public void setDirectionType(int directionType) {
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        adapter.clear();
        adapter.add(new AudioDeviceListEntry(0, "Default"));
        for (AudioDeviceInfo device : audioManager.getDevices(directionType)) {
            adapter.add(new AudioDeviceListEntry(device.getId(), String.valueOf(device.getProductName())));
        }
    }

    /**
     * Selects the entry with this device id, else the first entry, and returns the id now selected.
     */
    public int selectDevice(int deviceId) {
        int position = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).getId() == deviceId) {
                position = i;
                break;
            }
        }
        setSelection(position);
        return adapter.getItem(position).getId();
    }
}
