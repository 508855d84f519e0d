package app.sequence;

/**
 * Event that scales the duration computed for the preceding events
 * by numerator / denominator.
 */
public class Tempo extends Event {
  private final short type;
  private final int numerator;
  private final int denominator;

  /**
   * Constructs a new Tempo instance.
   * @param type The type of this event.
   * @param numerator The tempo scale numerator.
   * @param denominator The tempo scale denominator.
   */
  public Tempo(short type, int numerator, int denominator) {
    // Neither value is checked. computeDuration divides numerator by denominator as floats, so a
    // tempo of 3/2 turns a duration of 1000 into 1500.
    this.type = type;
    this.numerator = numerator;
    this.denominator = denominator;
  }

  /**
   * @see Event#getType()
   */
  @Override
  public short getType() {
    return type;
  }

  public int getDenominator() {
    return denominator;
  }

  public int getNumerator() {
    return numerator;
  }

}
