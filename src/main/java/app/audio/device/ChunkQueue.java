package app.audio.device;

import app.stream.AudioDescriptor;
import java.util.ArrayList;

/**
 * A queue of chunks with an id and a read cursor.
 */
public class ChunkQueue {

  private final int id;
  private final ArrayList<AudioDescriptor> chunks;

  private int cursor;

  /**
   * Constructs a new ChunkQueue instance.
   * @param id The initial value of the id field.
   */
  public ChunkQueue(int id) {
    this.id = id;
    this.chunks = new ArrayList<>();
    this.cursor = 0;
  }

  /**
   * Creates and returns a copy of this queue with the same id and the
   * same chunks in the same order; the copy's cursor starts at 0.
   * @return Copy of this queue.
   */
  public ChunkQueue reversedCopy() {
    ChunkQueue qCopy = new ChunkQueue(id);

    // Walking backwards while inserting at the front keeps the order: [A, B, C] adds C, then B,
    // then A, giving [A, B, C].
    for (int i = chunks.size() - 1; i >= 0; i--) {
      qCopy.addFirst(chunks.get(i));
    }

    return qCopy;
  }

  /**
   * Retrieves the next chunk in the queue, if any.
   * @return Chunk at current position, or {@code null} if
   *     at end of queue.
   */
  public AudioDescriptor next() {
    if (cursor >= chunks.size()) {
      return null;
    }

    return chunks.get(cursor++);
  }

  /**
   * Inserts a chunk at the beginning of the queue.
   * @param chunk The chunk to add.
   */
  public void addFirst(AudioDescriptor chunk) {
    // The cursor is not adjusted, so adding after reads makes next() return the previously read
    // chunk again.
    chunks.add(0, chunk);
  }

  public int getId() {
    return id;
  }

  public AudioDescriptor peek() {
    // Ignores the cursor, and throws IndexOutOfBoundsException when the queue is empty.
    return chunks.get(0);
  }

  /**
   * Sets the cursor position back to 0.
   */
  public void rewind() {
    cursor = 0;
  }

}
