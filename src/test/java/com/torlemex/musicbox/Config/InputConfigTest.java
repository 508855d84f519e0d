/*
 * Checks that an InputConfig survives a round trip through its XML, loaded back by PrxConfig, and
 * through SharedPreferences, and that a bad value stops loading partway. The edited helper sets
 * every field it touches, including a name with &, < and >, so comparing two XML strings covers
 * each field and the escaping.
 */
package com.torlemex.musicbox.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InputConfigTest {

    private static InputConfig edited(int port) {
        InputConfig config = new InputConfig(port);
        config.setName("Deck & <Tape>");
        config.setImgName("src_cd");
        config.setPhonoType(InputConfig.PhonoType.MOVING_COIL);
        config.setVolTrim(-3);
        config.setBalTrim(2);
        config.setDelayTrim(40);
        // The gain is looked up from 2, the port type and the moving-coil phono type; once loaded
        // it must come back as MC_PLUS_6.
        config.setInputGain(InputConfig.InputGain.findForPortAndPhono(2, config.getPortType(), config.getPhonoType()));
        config.setIxdavanMode(InputConfig.IxdavanMode.MANUAL);
        config.setRecFormat(InputConfig.RecordFormat.WAV);
        config.setBitDepth(InputConfig.BitDepth.BITS_16);
        config.setSampleRate(InputConfig.SampleRate.RECRATE_96);
        config.setRumble(true);
        config.setVisible(false);
        return config;
    }

    @Test
    public void renderersSourceXmlCarriesEveryField() {
        InputConfig sent = edited(1);
        PrxConfig received = new PrxConfig();
        // The single input element is wrapped in an inputs root.
        received.loadConfig("<inputs>\n" + sent.toXml() + "</inputs>\n");

        assertEquals(sent.toXml(), received.getInput(1).toXml());
        // With input 1 loaded, the next free id becomes 2.
        assertEquals(2, received.getNextInputId());
        assertEquals(InputConfig.InputGain.MC_PLUS_6, received.getInput(1).getInputGain());
    }

    @Test
    public void badValueStopsTheLoadButKeepsWhatCameBefore() {
        PrxConfig received = new PrxConfig();
        // volTrim holds a non-number, so loading stops there: the name read before it is kept, and
        // the balTrim of 5 after it is never applied, leaving 0.
        received.loadConfig("<inputs><input id=\"2\"><name>Tuner</name><volTrim>loud</volTrim><balTrim>5</balTrim></input></inputs>");

        assertEquals("Tuner", received.getInput(2).getName());
        assertEquals(0, received.getInput(2).getBalTrim());
    }

    @Test
    public void configSurvivesPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        InputConfig saved = edited(4);
        saved.saveToPreferences(prefs);

        InputConfig restored = new InputConfig(4);
        // restoreFromPreferences returns false when saved values for port 4 are found, and true
        // for port 5, which has none.
        assertFalse(restored.restoreFromPreferences(prefs));
        assertEquals(saved.toXml(), restored.toXml());
        assertTrue(new InputConfig(5).restoreFromPreferences(prefs));
    }
}
