package audio;

import java.io.IOException;

/**
 * Head of a transfer chain: it produces a stream in the format given to setCallback and hands it
 * to the consumer given to setTransfer.
 */
public interface ChainedTransfer {

	void startStream() throws IOException;

	void stopStream();

	void pauseStream();

	void resumeStream();

	void setCallback(AudioFormat format);

	void setTransfer(DataConsumer transfer);

	default void start() throws IOException { startStream(); }

	default void stop() { stopStream(); }
}
