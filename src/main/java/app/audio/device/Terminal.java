package app.audio.device;

public abstract class Terminal {
    /**
     * This is always a bare line feed, whatever the host line separator is.
     */
    public static final String NEWLINE = "\n";

    /**
     * @param index The attribute index.
     * @return   The attribute label.
     */
    public abstract String getLabel(short index);

    public abstract short getWidth();

    public abstract short getHeight();

    public abstract short getRow();

    /**
     * @param index The attribute index.
     * @return   The attribute value.
     */
    public abstract short getAttribute(short index);

    /**
     * @param index The attribute index.
     * @param value The new value for the attribute.
     */
    public abstract void setAttribute(short index, String value);

    public abstract void clear();

}
