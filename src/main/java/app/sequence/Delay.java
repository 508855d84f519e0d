package app.sequence;

/**
 * Event carrying a delay duration.
 */
public class Delay extends Event {
    private final short type;
    private final long duration;

    /**
     * Constructs a new Delay instance.
     * @param type The type of this event.
     * @param duration The delay duration.
     */
    public Delay(short type, long duration) {
        this.type = type;
        this.duration = duration;
    }

    /**
     * @see Event#getType()
     */
    @Override
    public short getType() {
        return type;
    }

    /**
     * EventQueue.computeDuration reads this only when this Delay is the queue's first event.
     */
    public long getDuration() { return duration; }
}
