package audio;

import java.io.IOException;

/**
 * Takes the audio a producer hands on. Transfers speak of start, stop, setCallback and
 * writeBytes; consumers of consuming, consume and setAudioProps; the USB producer pushes data.
 * Each name of a pair hands on to the other, so an implementer writes one of them.
 */
public interface DataConsumer {

	default void start() throws IOException { startConsuming(); }

	default void stop() { stopConsuming(); }

	default void pause() { }

	default void resume() { }

	default void setCallback(AudioFormat format) { setAudioProps(format); }

	default void writeBytes(byte[] buffer, int offset, int length) throws IOException { consume(buffer, offset, length); }

	default void writeFloats(float[] data, int offset, int length) throws IOException { consumeFloat(data, offset, length); }

	default void startConsuming() throws IOException { start(); }

	default void stopConsuming() { stop(); }

	default void consume(byte[] buffer, int offset, int length) throws IOException { writeBytes(buffer, offset, length); }

	default void consumeFloat(float[] data, int offset, int length) throws IOException { writeFloats(data, offset, length); }

	default void flush() { }

	default void close() { }

	default void setAudioProps(AudioFormat format) { setCallback(format); }

	default void pushData(byte[] buffer, int offset, int length) throws IOException { writeBytes(buffer, offset, length); }
}
