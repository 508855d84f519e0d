/*
 * Holds, resets and persists the settings of one input slot. The constructor fixes the port and
 * calls reset, which derives the name, picture, gain and sample rate from the port's default type.
 * Settings go out through toXml or saveToPreferences and come back through loadFromXml or
 * restoreFromPreferences, which all use the same field names. A stored name that matches no enum
 * constant makes restore fall back to reset, while XML loading just stops. The nested enums map
 * spinner positions and codes to values, and their lookups return null for positions they don't
 * know.
 */
package com.torlemex.musicbox.Config;

import android.content.SharedPreferences;
import android.util.Log;

import com.torlemex.musicbox.utils.XmlEscaper;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The configuration of one external input slot: its name and picture, the port behind it, the
 * trims and gain sent to the audio path, and how it is recorded. It is saved to the preferences
 * (keys "InputConfig<port>_<field>") and exchanged with the renderer as an
 * {@code <input id="port">} element whose child names are the field names.
 */
public class InputConfig {
    /**
     * Log tag for load failures and the verbose output of logConfig.
     */
    private static final String TAG = "InputConfig";

    public enum PortType { PHONO, LINE, INTERNAL, DIGITAL_COAX, DIGITAL_OPTICAL }

    public enum PhonoType {
        MOVING_MAGNET(0), MOVING_COIL(1);

        private final int code;

        PhonoType(int code) { this.code = code; }

        /**
         * MOVING_MAGNET, code 0, is what reset sets; MOVING_COIL has code 1.
         */
        public int getCode() { return code; }
    }

    /** Index is the position in recordSampleRate_spinner_array; value and code are in Hz. */
    public enum SampleRate {
        RECRATE_44(0, 44100), RECRATE_48(1, 48000), RECRATE_96(2, 96000), RECRATE_192(3, 192000);

        private final int index;
        private final int value;

        SampleRate(int index, int value) { this.index = index; this.value = value; }

        public int getIndex() { return index; }

        public int getValue() { return value; }

        /**
         * Returns the rate in Hz, the same as getValue; for example, RECRATE_96 gives 96000 from
         * both.
         */
        public int getCode() { return value; }

        /**
         * Linear search over the constants: an index outside 0 to 3 returns null, so callers must
         * handle that case.
         */
        public static SampleRate fromIndex(int index) {
            for (SampleRate rate : values())
                if (rate.index == index) return rate;
            return null;
        }
    }

    /** Index is the position in recordBitDepth_spinner_array; value and code are bits per sample. */
    public enum BitDepth {
        BITS_16(0, 16), BITS_24(1, 24);

        private final int index;
        private final int value;

        BitDepth(int index, int value) { this.index = index; this.value = value; }

        public int getIndex() { return index; }

        public int getValue() { return value; }

        public int getCode() { return value; }

        /**
         * Returns null for any index other than 0 or 1; for example, 1 gives BITS_24.
         */
        public static BitDepth fromIndex(int index) {
            for (BitDepth depth : values())
                if (depth.index == index) return depth;
            return null;
        }
    }

    /** Codes are positions in recordFormat_spinner_array; NULL means no format can be recorded. */
    public enum RecordFormat {
        /**
         * NULL is a real constant with code -1, which is not the same as the Java null that
         * fromCode returns for codes it doesn't know.
         */
        FLAC(0), WAV(1), AAC(2), NULL(-1);

        private final int code;

        RecordFormat(int code) { this.code = code; }

        public int getCode() { return code; }

        /**
         * fromCode(-1) returns the NULL constant, while fromCode(5) returns null.
         */
        public static RecordFormat fromCode(int code) {
            for (RecordFormat format : values())
                if (format.code == code) return format;
            return null;
        }
    }

    /** How the music-ID session matches a recording; codes are positions in ixdavanMode_spinner_array. */
    public enum IxdavanMode {
        ALBUM(0), TRACK(1), MANUAL(2);

        private final int code;

        IxdavanMode(int code) { this.code = code; }

        public int getCode() { return code; }

        /**
         * getValue and getCode both return the list position; fromCode returns null for any code
         * outside 0 to 2.
         */
        public int getValue() { return code; }

        public static IxdavanMode fromCode(int code) {
            for (IxdavanMode mode : values())
                if (mode.code == code) return mode;
            return null;
        }
    }

    /**
     * The gains offered for a port: one list for line inputs and one each for moving-magnet and
     * moving-coil phono inputs. The code is the position in that list
     * (input_gain_spinner_array, _phono_mm, _phono_mc); the step is the analogue PGA level (0 to 3
     * for -6, 0, +6 and +12 dB); the moving-coil list adds the phono stage's mid gain.
     */
    public enum InputGain {
        /**
         * The first argument picks the list (0 line, 1 moving magnet, 2 moving coil), the second
         * is the position in it, and the third is the mid-gain flag, which only the three MC
         * constants set. For example, MC_PLUS_6 is list 2, position 2.
         */
        LINE_MINUS_6(0, 0, false), LINE_0(0, 1, false), LINE_PLUS_6(0, 2, false), LINE_PLUS_12(0, 3, false),
        MM_MINUS_6(1, 0, false), MM_0(1, 1, false), MM_PLUS_6(1, 2, false), MM_PLUS_12(1, 3, false),
        MC_MINUS_6(2, 0, true), MC_0(2, 1, true), MC_PLUS_6(2, 2, true), MC_PLUS_12(2, 3, true);

        private final int group;
        private final int step;
        private final boolean special;

        InputGain(int group, int step, boolean special) {
            this.group = group;
            this.step = step;
            this.special = special;
        }

        /**
         * No getter returns the list number; only findForPortAndPhono reads it, and callers see
         * the position and the mid-gain flag.
         */
        public int getCode() { return step; }

        public int getGroupCode() { return step; }

        public int getStepCode() { return step; }

        public int getLevel() { return step; }

        public int getGain() { return step; }

        public boolean isSpecial() { return special; }

        public boolean isMidGain() { return special; }

        public boolean getMidGain() { return special; }

        /**
         * Any port that isn't phono uses the line list whatever its phono type; a phono port uses
         * list 2 only for MOVING_COIL, so a null or moving-magnet type gives list 1.
         */
        private static int groupOf(PortType port, PhonoType phono) {
            if (port != PortType.PHONO) return 0;
            return phono == PhonoType.MOVING_COIL ? 2 : 1;
        }

        /** The gain at a list position for the port and phono type; null past the list's end. */
        public static InputGain findForPortAndPhono(int position, PortType port, PhonoType phono) {
            // Example: position 2 on a PHONO port with MOVING_COIL gives list 2 and MC_PLUS_6; on
            // a LINE port the phono type is ignored and the same position gives LINE_PLUS_6.
            int group = groupOf(port, phono);
            for (InputGain gain : values())
                if (gain.group == group && gain.step == position) return gain;
            return null;
        }
    }

    /** Picture names (drawables) an input can show. */
    private static final String[] SOURCES = {
            "src_android", "src_phono", "src_line", "src_cd", "src_tuner", "src_tv", "src_digital" };

    /**
     * Slot number, fixed for the life of the object: it picks the defaults in reset, the id
     * attribute in the XML and the prefix of every preference key.
     */
    private final int port;
    private String name;
    private String imgName;
    /**
     * Starts from defaultPortType(port), but loadFromXml and restoreFromPreferences may replace
     * it; getDesc and getMaxSampleRate read whatever value it holds now.
     */
    private PortType portType;
    private PhonoType phonoType;
    private int volTrim;
    private int balTrim;
    private int delayTrim;
    /**
     * reset picks it from the list that matches portType and phonoType; setInputGain and the
     * loaders store whatever constant they are given.
     */
    private InputGain inputGain;
    private IxdavanMode ixdavanMode;
    private RecordFormat recFormat;
    private BitDepth bitDepth;
    private SampleRate sampleRate;
    private boolean inputRes;
    private boolean inputCap;
    private boolean rumble;
    private boolean record;
    /**
     * Returned by restoreFromPreferences once loading ends.
     */
    private boolean visible;

    public InputConfig(int port) {
        this.port = port;
        // Runs reset here so every field, and every enum in particular, holds a value before any
        // load.
        reset();
    }

    /** Slot 0 is the player's own audio ("ANDROID"), 1 phono, 2 to 4 line, 5 and 6 coax, 7 and 8 optical. */
    private static PortType defaultPortType(int port) {
        // Every port above 6 falls through to DIGITAL_OPTICAL, and negative ports reach the LINE
        // case.
        if (port == 0) return PortType.INTERNAL;
        if (port == 1) return PortType.PHONO;
        if (port <= 4) return PortType.LINE;
        if (port <= 6) return PortType.DIGITAL_COAX;
        return PortType.DIGITAL_OPTICAL;
    }

    /**
     * Restores every field except port to its default for this slot; restoreFromPreferences also
     * calls it to drop a config that was only partly read.
     */
    public void reset() {
        portType = defaultPortType(port);
        switch (portType) {
            case INTERNAL: name = "ANDROID"; imgName = "src_android"; break;
            case PHONO: name = "PHONO"; imgName = "src_phono"; break;
            case LINE: name = "LINE " + (port - 1); imgName = "src_line"; break;
            case DIGITAL_COAX: name = "COAX " + (port - 4); imgName = "src_digital"; break;
            default: name = "OPTICAL " + (port - 6); imgName = "src_digital"; break;
        }
        phonoType = PhonoType.MOVING_MAGNET;
        volTrim = 0;
        balTrim = 0;
        delayTrim = 0;
        // Position 1 is the 0 dB step of each list, giving LINE_0 for line, internal and digital
        // ports and MM_0 for the phono port. It reads portType and phonoType, so it must come
        // after both are set.
        inputGain = InputGain.findForPortAndPhono(1, portType, phonoType);
        ixdavanMode = IxdavanMode.ALBUM;
        recFormat = RecordFormat.FLAC;
        bitDepth = BitDepth.BITS_24;
        // Uses the limit for the port type just set: the phono port gets 96 kHz, and every other
        // port gets 48 kHz, because getMaxSampleRate gives RECRATE_192 for them.
        sampleRate = getMaxSampleRate() == SampleRate.RECRATE_96 ? SampleRate.RECRATE_96 : SampleRate.RECRATE_48;
        inputRes = true;
        inputCap = false;
        rumble = false;
        // The internal slot starts with recording off; every external port starts with it on.
        record = portType != PortType.INTERNAL;
        visible = true;
    }

    /** The port type in words, e.g. "Phono input 1". */
    public String getDesc() {
        String type;
        switch (portType) {
            case PHONO: type = "Phono"; break;
            case LINE: type = "Line"; break;
            case INTERNAL: type = "Internal"; break;
            case DIGITAL_COAX: type = "Coaxial digital"; break;
            default: type = "Optical digital"; break;
        }
        // Uses the slot number, not the count within the kind used in the default name: port 5
        // reads "Coaxial digital input 5" while its default name is COAX 1.
        return type + " input " + port;
    }

    public String[] getSources() {
        // Returns a copy, so a caller that changes the array cannot alter SOURCES for other
        // instances.
        return SOURCES.clone();
    }

    /** The phono stage records at up to 96 kHz; the other inputs at up to 192 kHz. */
    public SampleRate getMaxSampleRate() {
        return portType == PortType.PHONO ? SampleRate.RECRATE_96 : SampleRate.RECRATE_192;
    }

    /**
     * The name and picture name are escaped; enums are written by constant name, numbers in
     * decimal and flags as true or false, which is what set expects when reading. Example: port 1
     * opens with <input id="1"> followed by <name>PHONO</name>.
     */
    public String toXml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<input id=\"").append(port).append("\">\n");
        element(sb, "name", XmlEscaper.escape(name));
        element(sb, "imgName", XmlEscaper.escape(imgName));
        element(sb, "portType", portType.name());
        element(sb, "phonoType", phonoType.name());
        element(sb, "volTrim", Integer.toString(volTrim));
        element(sb, "balTrim", Integer.toString(balTrim));
        element(sb, "delayTrim", Integer.toString(delayTrim));
        element(sb, "inputGain", inputGain.name());
        element(sb, "ixdavanMode", ixdavanMode.name());
        element(sb, "recFormat", recFormat.name());
        element(sb, "bitDepth", bitDepth.name());
        element(sb, "sampleRate", sampleRate.name());
        element(sb, "inputRes", Boolean.toString(inputRes));
        element(sb, "inputCap", Boolean.toString(inputCap));
        element(sb, "rumble", Boolean.toString(rumble));
        element(sb, "record", Boolean.toString(record));
        element(sb, "visible", Boolean.toString(visible));
        sb.append("</input>\n");
        return sb.toString();
    }

    /**
     * Appends one line of the form <tag>value</tag> and inserts the value as given, so free text
     * must be escaped before the call.
     */
    private static void element(StringBuilder sb, String tag, String value) {
        sb.append('<').append(tag).append('>').append(value).append("</").append(tag).append(">\n");
    }

    /** Only the listed child elements change a field; a bad value stops the load, keeping what was read before it. */
    public void loadFromXml(Node node) {
        // Nothing is reset first, so fields with no child element keep their current values.
        try {
            NodeList children = node.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                // Every child node reaches set, whitespace text nodes included; their DOM name
                // #text matches no case and is skipped.
                Node child = children.item(i);
                set(child.getNodeName(), child.getTextContent());
            }
        } catch (Exception e) {
            // Catches every exception, including the IllegalArgumentException from valueOf and the
            // NumberFormatException from parseInt, so a bad element only logs an error.
            Log.e(TAG, "Failed to load input " + port + " config", e);
        }
    }

    /**
     * Enum values must match a constant name exactly, such as BITS_24, or valueOf throws; numbers
     * are trimmed before parsing; a flag is true only for "true" in any letter case, and any other
     * text gives false rather than an error. Unknown field names change nothing.
     */
    private void set(String field, String value) {
        switch (field) {
            case "name": name = value; break;
            case "imgName": imgName = value; break;
            case "portType": portType = PortType.valueOf(value); break;
            case "phonoType": phonoType = PhonoType.valueOf(value); break;
            case "volTrim": volTrim = Integer.parseInt(value.trim()); break;
            case "balTrim": balTrim = Integer.parseInt(value.trim()); break;
            case "delayTrim": delayTrim = Integer.parseInt(value.trim()); break;
            case "inputGain": inputGain = InputGain.valueOf(value); break;
            case "ixdavanMode": ixdavanMode = IxdavanMode.valueOf(value); break;
            case "recFormat": recFormat = RecordFormat.valueOf(value); break;
            case "bitDepth": bitDepth = BitDepth.valueOf(value); break;
            case "sampleRate": sampleRate = SampleRate.valueOf(value); break;
            case "inputRes": inputRes = Boolean.parseBoolean(value); break;
            case "inputCap": inputCap = Boolean.parseBoolean(value); break;
            case "rumble": rumble = Boolean.parseBoolean(value); break;
            case "record": record = Boolean.parseBoolean(value); break;
            case "visible": visible = Boolean.parseBoolean(value); break;
            default: break;
        }
    }

    /**
     * Port 3 and field volTrim give InputConfig3_volTrim; the underscore keeps port 3's keys apart
     * from port 33's.
     */
    private String key(String field) {
        return "InputConfig" + port + "_" + field;
    }

    /**
     * Writes all seventeen fields through one editor, storing enums by constant name just as
     * restoreFromPreferences reads them. commit writes synchronously on the calling thread.
     */
    public void saveToPreferences(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key("name"), name);
        editor.putString(key("imgName"), imgName);
        editor.putString(key("portType"), portType.name());
        editor.putString(key("phonoType"), phonoType.name());
        editor.putInt(key("volTrim"), volTrim);
        editor.putInt(key("balTrim"), balTrim);
        editor.putInt(key("delayTrim"), delayTrim);
        editor.putString(key("inputGain"), inputGain.name());
        editor.putString(key("ixdavanMode"), ixdavanMode.name());
        editor.putString(key("recFormat"), recFormat.name());
        editor.putString(key("bitDepth"), bitDepth.name());
        editor.putString(key("sampleRate"), sampleRate.name());
        editor.putBoolean(key("inputRes"), inputRes);
        editor.putBoolean(key("inputCap"), inputCap);
        editor.putBoolean(key("rumble"), rumble);
        editor.putBoolean(key("record"), record);
        editor.putBoolean(key("visible"), visible);
        editor.commit();
    }

    /** Fields with no stored value keep their defaults. Returns whether the input is enabled (visible). */
    public boolean restoreFromPreferences(SharedPreferences prefs) {
        try {
            name = prefs.getString(key("name"), name);
            imgName = prefs.getString(key("imgName"), imgName);
            // Each current value doubles as the default, so a missing key leaves its field
            // unchanged; a stored name that matches no constant makes valueOf throw.
            portType = PortType.valueOf(prefs.getString(key("portType"), portType.name()));
            phonoType = PhonoType.valueOf(prefs.getString(key("phonoType"), phonoType.name()));
            volTrim = prefs.getInt(key("volTrim"), volTrim);
            balTrim = prefs.getInt(key("balTrim"), balTrim);
            delayTrim = prefs.getInt(key("delayTrim"), delayTrim);
            inputGain = InputGain.valueOf(prefs.getString(key("inputGain"), inputGain.name()));
            ixdavanMode = IxdavanMode.valueOf(prefs.getString(key("ixdavanMode"), ixdavanMode.name()));
            recFormat = RecordFormat.valueOf(prefs.getString(key("recFormat"), recFormat.name()));
            bitDepth = BitDepth.valueOf(prefs.getString(key("bitDepth"), bitDepth.name()));
            sampleRate = SampleRate.valueOf(prefs.getString(key("sampleRate"), sampleRate.name()));
            inputRes = prefs.getBoolean(key("inputRes"), inputRes);
            inputCap = prefs.getBoolean(key("inputCap"), inputCap);
            rumble = prefs.getBoolean(key("rumble"), rumble);
            record = prefs.getBoolean(key("record"), record);
            visible = prefs.getBoolean(key("visible"), visible);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Bad stored config for input " + port + ", using defaults", e);
            // reset also wipes the fields already read in this call, so one bad key returns the
            // whole slot to its defaults, with visible back to true.
            reset();
        }
        return visible;
    }

    /**
     * Logs, at verbose level, the same XML that toXml produces.
     */
    public void logConfig() {
        Log.v(TAG, "::Input " + port + "::");
        Log.v(TAG, toXml());
    }

    public int getPort() { return port; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getImgName() { return imgName; }
    public void setImgName(String imgName) { this.imgName = imgName; }
    public PortType getPortType() { return portType; }
    public PhonoType getPhonoType() { return phonoType; }
    /**
     * Leaves inputGain unchanged; findForPortAndPhono with the new type gives the gain from the
     * matching list.
     */
    public void setPhonoType(PhonoType phonoType) { this.phonoType = phonoType; }
    public int getVolTrim() { return volTrim; }
    public void setVolTrim(int volTrim) { this.volTrim = volTrim; }
    public int getBalTrim() { return balTrim; }
    public void setBalTrim(int balTrim) { this.balTrim = balTrim; }
    public int getDelayTrim() { return delayTrim; }
    public void setDelayTrim(int delayTrim) { this.delayTrim = delayTrim; }
    public InputGain getInputGain() { return inputGain; }
    public void setInputGain(InputGain inputGain) { this.inputGain = inputGain; }
    public IxdavanMode getIxdavanMode() { return ixdavanMode; }
    public void setIxdavanMode(IxdavanMode ixdavanMode) { this.ixdavanMode = ixdavanMode; }
    public RecordFormat getRecFormat() { return recFormat; }
    public void setRecFormat(RecordFormat recFormat) { this.recFormat = recFormat; }
    public BitDepth getBitDepth() { return bitDepth; }
    public void setBitDepth(BitDepth bitDepth) { this.bitDepth = bitDepth; }
    public SampleRate getSampleRate() { return sampleRate; }
    public void setSampleRate(SampleRate sampleRate) { this.sampleRate = sampleRate; }
    public boolean isInputRes() { return inputRes; }
    public void setInputRes(boolean inputRes) { this.inputRes = inputRes; }
    public boolean isInputCap() { return inputCap; }
    public void setInputCap(boolean inputCap) { this.inputCap = inputCap; }
    public boolean isRumble() { return rumble; }
    public void setRumble(boolean rumble) { this.rumble = rumble; }
    public boolean isRecord() { return record; }
    public void setRecord(boolean record) { this.record = record; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
}
