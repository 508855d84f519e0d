/*
 * Describes one audio control addressed by entity, selector and channel, with flags telling
 * whether current and range requests are supported and whether each is read-only. Those fields are
 * fixed at construction. Only the current value changes afterwards, and ranges pile up in a
 * RangeList through addRange. getIdentifier packs the three addressing fields into one int.
 */
package de.dalvarix.usbaudio.request;

public class ControlInfo extends AudioRequestCodes {

    public static final short MUTE_SELECTOR = 0x01;
    public static final short VOLUME_SELECTOR = 0x02;
    public static final short BASS_SELECTOR = 0x03;

    public static final short CHANNEL_MASTER = 0x00;
    public static final short CHANNEL_LEFT = 0x01;
    public static final short CHANNEL_RIGHT = 0x02;

    private final String name;
    private final short entityId;
    private final short selector;
    private final short channel;
    private final short requestCode;
    private final boolean curSupported;
    private final boolean rangeSupported;
    private final boolean curReadOnly;
    private final boolean rangeReadOnly;
    private final short attribute;

    /**
     * Created empty in the constructor; addRange only appends, so ranges collect in call order and
     * nothing here removes them.
     */
    private final RangeList ranges;
    /**
     * Starts at 0 and changes only through setCurrent; printSummary prints it but not the ranges.
     */
    private int current;

    public ControlInfo(String name, short entityId, short selector, short channel, short requestCode,
            boolean curSupported, boolean rangeSupported, boolean curReadOnly,
            boolean rangeReadOnly, short attribute) {
        this.name = name;
        this.entityId = entityId;
        this.selector = selector;
        this.channel = channel;
        this.requestCode = requestCode;
        this.curSupported = curSupported;
        this.rangeSupported = rangeSupported;
        this.curReadOnly = curReadOnly;
        this.rangeReadOnly = rangeReadOnly;
        this.attribute = attribute;

		// initialize range list
        this.ranges = new RangeList();
    }

    public void printSummary() {
        System.out.println("Control: " + name);
        System.out.println("Current: " + current);
        System.out.println("Cur supported: " + curSupported);
        System.out.println("Cur read only: " + curReadOnly);
        System.out.println("Range supported: " + rangeSupported);
        System.out.println("Range read only: " + rangeReadOnly);
    }

    public void addRange(long min, long max, long resolution) {
        ranges.addRange(min, max, resolution);
    }

    public short getSelector() {
        return selector;
    }

    public boolean isCurReadOnly() {
        return curReadOnly;
    }

    public boolean isCurSupported() {
        return curSupported;
    }

    public int getCurrent() {
        return current;
    }

    public short getChannel() {
        return channel;
    }

    public short getRequestCode() {
        return requestCode;
    }

    public String getName() {
        return name;
    }

    public boolean isRangeReadOnly() {
        return rangeReadOnly;
    }

    public boolean isRangeSupported() {
        return rangeSupported;
    }

    public short getEntityId() {
        return entityId;
    }

    /**
     * Keeps only the low byte of each field: entityId goes to bits 16-23, selector to 8-15 and
     * channel to 0-7. Entity 2 with VOLUME_SELECTOR and CHANNEL_LEFT gives 0x020201 = 131585.
     * Entity 0x102 yields the same value as entity 2.
     */
    public int getIdentifier() {
        return ((entityId << 16) & 0xff0000) | ((selector << 8) & 0xff00) | (channel & 0xff);
    }

    public void setCurrent(int current) {
        this.current = current;
    }

}
