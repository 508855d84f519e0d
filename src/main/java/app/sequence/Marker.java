package app.sequence;

/**
 * Event carrying a marker value.
 */
public class Marker extends Event {
  private final short type;
  private final short value;

  /**
   * Constructs a new Marker instance.
   * @param type The type of this event.
   * @param value The marker value.
   */
  public Marker(short type, short value) {
    this.type = type;
    this.value = value;
  }

  /**
   * @see Event#getType()
   */
  @Override
  public short getType() {
    return type;
  }

  /**
   * EventQueue.next returns markers like any event, since it skips only Tempo.
   */
  public short getValue() {
    return value;
  }

}
