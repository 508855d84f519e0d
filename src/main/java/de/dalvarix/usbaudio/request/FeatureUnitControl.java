/*
 * Holds one feature unit control's addressing (entity, selector, channel, request code) and
 * read-only flag, all fixed at construction. Current, minimum, maximum and resolution start at 0
 * and are filled only through setters. printTemplate writes the fixed fields as constructor source
 * text, and printSummary prints the values to standard output.
 */
package de.dalvarix.usbaudio.request;

public class FeatureUnitControl extends AudioRequestCodes {

    public static final short MODE_OFF = 0;
    public static final short MODE_ON = 1;
    public static final short MODE_AUTO = 2;
    public static final short MODE_MANUAL = 3;
    public static final short MODE_BYPASS = 7;

    private final String name;
    private final short entityId;
    private final short selector;
    private final short channel;
    private final short requestCode;
    private final boolean readOnly;
    private int current;
    private int minimum;
    private int maximum;
    private int resolution;

    public FeatureUnitControl(String name, short entityId, short selector, short channel, short requestCode,
            boolean readOnly) {
        this.name = name;
        this.entityId = entityId;
        this.selector = selector;
        this.channel = channel;
        this.requestCode = requestCode;
        this.readOnly = readOnly;
    }

    /**
     * First prints the packed identifier, then the arguments with each short cast to int and
     * prefixed by (short), so the text reads as a Java argument list.
     */
    public void printTemplate() {
        System.out.println("// constructor template");
        System.out.println(getIdentifier() + ", new FeatureUnitControlRequest(");
        System.out.println("\"" + name + "\", (short) " + (int) entityId + ", (short) " + (int) selector + ",");
        System.out.println("(short) " + (int) channel + ", (short) " + (int) requestCode + ", " + readOnly + ");");
        System.out.println();
    }

    public void printSummary() {
        System.out.println("Control: " + name);
        System.out.println("Minimum: " + minimum);
        System.out.println("Maximum: " + maximum);
        System.out.println("Current: " + current);
        System.out.println("Resolution: " + resolution);
        System.out.println("Readonly: " + readOnly);
    }

    public short getSelector() {
        return selector;
    }

    public int getCurrent() {
        return current;
    }

    public short getRequestCode() {
        return requestCode;
    }

    public int getMaximum() {
        return maximum;
    }

    public int getMinimum() {
        return minimum;
    }

    public String getName() {
        return name;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public int getResolution() {
        return resolution;
    }

    public short getEntityId() {
        return entityId;
    }

    /**
     * Same packing as ControlInfo, with low bytes at bits 16, 8 and 0; entity 5, selector 1,
     * channel 0 give 0x050100 = 327936.
     */
    public int getIdentifier() {
        return ((entityId << 16) & 0xff0000) | ((selector << 8) & 0xff00) | (channel & 0xff);
    }

    public short getChannel() {
        return channel;
    }

    /**
     * This setter and the ones below store the value as given, without reference to readOnly or to
     * the other limits.
     */
    public void setCurrent(int current) {
        this.current = current;
    }

    public void setMaximum(int maximum) {
        this.maximum = maximum;
    }

    public void setMinimum(int minimum) {
        this.minimum = minimum;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }
}
