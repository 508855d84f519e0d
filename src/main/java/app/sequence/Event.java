package app.sequence;

/**
 * Base class for all event types.
 */
public abstract class Event {

    /**
     * Each subclass returns the type value passed to its constructor, unchanged.
     */
    public abstract short getType();

}
