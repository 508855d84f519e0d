package app.sequence;

import java.util.ArrayList;

/**
 * Queue of events with a read position.
 */
public class EventQueue {
  private final ArrayList<Event> events;

  private int position;

  /**
   * Constructs a new EventQueue instance.
   */
  public EventQueue() {
    events = new ArrayList<>();
    position = 0;
  }

  /**
   * Returns the event at the current position, skipping tempo events.
   * @return Next event, or null if at end of queue.
   */
  public Event next() {
    // Tempo events passed over advance position for good, and only rewind brings them back. The
    // returned event advances position too.
    while (position < events.size()) {
      Event event = events.get(position);

      if (!(event instanceof Tempo)) {
        position++;
        return event;
      }

      position++;  // Skip tempo events.
    }

    return null;
  }

  /**
   * Computes and returns the total duration of the events in this queue.
   * @return The duration, or -1 if it cannot be determined.
   */
  public long computeDuration() {
    long duration = -1;

    // A delay is only taken into account as the first event; a delay anywhere
    // else makes the duration undeterminable. Tempo events scale the duration
    // computed so far.
    for (int i = 0; i < events.size(); i++) {
      Event event = events.get(i);

      if (event instanceof Delay) {
        if (i != 0) {
          return -1;
        }

        duration = ((Delay) event).getDuration();
      }

      if (event instanceof Tempo && duration != -1) {
        Tempo tempo = (Tempo) event;
        // Compound assignment truncates back to long: a delay of 1000 with tempo 1/3 gives 1000 *
        // 0.33333334f = 333.
        duration *= (float) tempo.getNumerator() / tempo.getDenominator();
      }
    }

    return duration;
  }

  public void prepend(Event event) {
    // Position is not adjusted, so prepending moves the event at position one slot later.
    events.add(0, event);
  }

  /**
   * Moves the current position in the queue back to the start.
   */
  public void rewind() {
    position = 0;
  }

}
