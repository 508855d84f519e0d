package util;

import java.util.Observable;

/**
 * An Observable that tells each event to its observers as soon as it is posted.
 */
public class EventObservable extends Observable {

    public void notifyEvent(Object event) {
        setChanged();
        notifyObservers(event);
    }
}
