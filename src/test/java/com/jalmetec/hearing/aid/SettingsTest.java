/*
 * Exercises the volume and the six equalizer bands through the screen's buttons and through the
 * preference file. It covers the stepping limits, the resets to 5, each band moving on its own,
 * values surviving a restart, and stored values of the wrong kind or out of range being read as
 * defaults. View ids are found by name, so one loop covers both ears.
 */
package com.jalmetec.hearing.aid;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.jalmetec.hearing.aid.oreo.demo.R;

import org.junit.Test;

public class SettingsTest extends ScreenTestBase {

    /**
     * Bands 0 to 2 belong to the left ear and 3 to 5 to the right. band / 3 picks the ear and band
     * % 3 the band within it, so band 4 becomes rightear_band1.
     */
    private static final String[] EARS = {"leftear", "rightear"};

    @Test
    public void volumeStepsWithinZeroToTenAndResetsToFive() {
        launch();
        // Seven steps up from 5 would pass 10, so the value has to stop at the top. Later, twelve
        // steps down have to stop at 0.
        for (int i = 0; i < 7; i++) {
            click(R.id.button_volume_up);
        }
        assertEquals("10", text(R.id.textView_volume));
        // The preference holds the volume as a string, not as an int.
        assertEquals("10", app.getSharedPreferences(app.getString(R.string.preffilelocal), Context.MODE_PRIVATE)
                .getString("prefeffectsvolume", null));
        for (int i = 0; i < 12; i++) {
            click(R.id.button_volume_down);
        }
        assertEquals("0", text(R.id.textView_volume));
        click(R.id.button_volume_reset);
        assertEquals("5", text(R.id.textView_volume));
        assertEquals(5, VolumeSettings.getVolume(app));
    }

    @Test
    public void eachEqualizerButtonMovesItsOwnBandAndResetSetsAllToFive() {
        launch();
        for (int band = 0; band < 6; band++) {
            String name = "equalizer_" + EARS[band / 3] + "_band" + band % 3;
            click(id("button_" + name + "_up"));
            assertEquals(6, EqualizerSettings.getBand(app, band));
            assertEquals("6", text(id("textView_" + name + "_value")));
            click(id("button_" + name + "_down"));
            click(id("button_" + name + "_down"));
            assertEquals("4", text(id("textView_" + name + "_value")));
            for (int other = 0; other < 6; other++) {
                // Each tested band ends at 4 after one step up and two down, so every band up to
                // the current one reads 4 and the rest still read 5.
                assertEquals(other <= band ? 4 : 5, EqualizerSettings.getBand(app, other));
            }
        }
        click(R.id.button_equalizer_reset);
        for (int band = 0; band < 6; band++) {
            assertEquals(5, EqualizerSettings.getBand(app, band));
            assertEquals("5", text(id("textView_equalizer_" + EARS[band / 3] + "_band" + band % 3 + "_value")));
        }
    }

    @Test
    public void volumeAndBandsAreReadBackAfterARestart() {
        launch();
        click(R.id.button_volume_up);
        click(R.id.button_volume_up);
        click(R.id.button_equalizer_rightear_band1_up);
        controller.pause().stop().destroy();

        // Clearing the caches after destroy makes the second launch read from the preference file.
        reloadSettings();
        launch();
        assertEquals("7", text(R.id.textView_volume));
        assertEquals("6", text(R.id.textView_equalizer_rightear_band1_value));
        assertEquals("5", text(R.id.textView_equalizer_leftear_band1_value));
    }

    @Test
    public void storedValuesThatAreNotNumbersOutOfRangeOrIntsReadAsTheDefault() {
        // Each entry breaks one rule. "loud" is not a number, "11" is above 10, and band 1 and the
        // recording device are stored as ints. Only band 2's "0" is valid, and it is read as 0.
        app.getSharedPreferences(app.getString(R.string.preffilelocal), Context.MODE_PRIVATE).edit()
                .putString("prefeffectsvolume", "loud")
                .putString("prefeffectsequalizerband0", "11")
                .putInt("prefeffectsequalizerband1", 8)
                .putString("prefeffectsequalizerband2", "0")
                .putInt("prefeffectsrecordingdevice", 3)
                .commit();

        assertEquals(5, VolumeSettings.getVolume(app));
        assertEquals(5, EqualizerSettings.getBand(app, 0));
        assertEquals(5, EqualizerSettings.getBand(app, 1));
        assertEquals(0, EqualizerSettings.getBand(app, 2));
        assertEquals(0, RecordingDeviceSettings.getRecordingDevice(app));
    }

    private int id(String name) {
        // getIdentifier returns 0 for an unknown name, so a misspelt id shows up as a failed
        // lookup when it is clicked.
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }
}
