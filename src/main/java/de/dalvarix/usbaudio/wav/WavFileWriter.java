/*
 * Writes PCM audio to a WAV file: open() truncates the file and writes a RIFF/WAVE header with
 * zeroed size fields, writeBytes and writeRange append sample data, and close() seeks back to
 * patch both size fields from the running byte count. In threaded mode each write copies the
 * caller's bytes into a shared list that a daemon WriterThread drains into the same
 * RandomAccessFile, so callers do not wait on disk I/O. Calls must run open, then writes, then
 * close; a write before open finds a null file or writer. An optional extra header chunk is
 * written only when its length is a multiple of four.
 */
package de.dalvarix.usbaudio.wav;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class WavFileWriter {
	private final int sampleRate, bitsPerSample, channels;
	private final ArrayList<byte[]> queue;
	
	private final String path;
	private final byte[] extraHeader;
	
	private RandomAccessFile file;
	/**
	 * Bytes accepted so far; in threaded mode this includes bytes still queued, and close() uses
	 * it for both size fields.
	 */
	private int dataBytes;
	
	private WriterThread writer = null;
	private final boolean threaded;
	
	public WavFileWriter( String path, int channels, int sampleRate, int bitsPerSample, boolean threaded, byte[] extraHeader ) {
		this.path = path;
		this.channels = channels;
		this.sampleRate = sampleRate;
		this.bitsPerSample = bitsPerSample;
		this.threaded = threaded;
		this.extraHeader = extraHeader;
		
		queue = new ArrayList<byte[]>();
	}

	public void close() throws IOException {
		// The writer is stopped and joined before the seek below, so no queued block can land at a
		// header position; join returns once the thread has drained the queue or hit a write
		// error.
		if( threaded && writer != null ) {
			writer.requestStop();
			try {
				writer.join();
			} catch( InterruptedException ex ) {
				ex.printStackTrace();
			}
			writer = null;
		}
		if( file != null ) {
			file.seek( 4 );
			// RIFF size is file length minus 8: the 36 header bytes after this field plus data
			// plus any extra chunk, e.g. 1000 data bytes and no extra header give 1036.
			int x = dataBytes + 50 - 14;
			if( extraHeader != null && extraHeader.length % 4 == 0 )
				x += extraHeader.length;
			file.write( new byte[] { (byte)( x & 0xff ), (byte)( x >> 8 & 0xff ), (byte)( x >> 16 & 0xff ), (byte)( x >> 24 & 0xff ) } );
			int w = 40;
			if( extraHeader != null && extraHeader.length % 4 == 0 ) {
				w += extraHeader.length;
			}
			// The data size field follows the 4-byte data tag that starts at 36 plus any extra
			// header length, so it sits at 40, or 40 plus that length.
			file.seek( w );
			file.write( new byte[] { (byte)( dataBytes & 0xff ), (byte)( dataBytes >> 8 & 0xff ), (byte)( dataBytes >> 16 & 0xff ), (byte)( dataBytes >> 24 & 0xff ) } );
			file.close();
		}
	}

	public void open() throws IOException {
		dataBytes = 0;
		file = new RandomAccessFile( path, "rw" );
		file.setLength( 0 ); // truncate existing content
		file.write( new byte[] { 'R', 'I', 'F', 'F' } );
		file.write( new byte[] { 0, 0, 0, 0 } ); // RIFF size, set by close
		file.write( new byte[] { 'W', 'A', 'V', 'E' } );
		file.write( new byte[] { 'f', 'm', 't', ' ' } );
		file.write( new byte[] { 16, 0, 0, 0 } );
		file.write( new byte[] { 1, 0 } ); // PCM
		file.write( new byte[] { (byte) ( channels & 0xff ), (byte) ( channels >> 8 & 0xff ) });
		
		file.write( new byte[] { (byte) ( sampleRate & 0xff ), (byte) ( sampleRate >> 8 & 0xff ), (byte) ( sampleRate >> 16 & 0xff ), (byte) ( sampleRate >> 24 & 0xff ) });
		// E.g. 48000 Hz stereo 16-bit gives 48000 * 2 * 2 = 192000 bytes per second and a block
		// align of 4.
		int byteRate = sampleRate * channels * (bitsPerSample / 8);
		file.write( new byte[] { (byte) ( byteRate & 0xff ), (byte) ( byteRate >> 8 & 0xff ), (byte) ( byteRate >> 16 & 0xff ), (byte) ( byteRate >> 24 & 0xff ) });
		int blockAlign = (channels * (bitsPerSample / 8));
		file.write( new byte[] { (byte) ( blockAlign & 0xff ), (byte) ( blockAlign >> 8 & 0xff ) });
		file.write( new byte[] { (byte) ( bitsPerSample & 0xff ), (byte) ( bitsPerSample >> 8 & 0xff ) });
		
		if( extraHeader != null ) {
			if( extraHeader.length % 4 == 0 ) {
				file.write( extraHeader );
			} else {
				System.err.println("Not writing unaligned extra wav file header!");
			}
		}
		
		file.write( new byte[] { 'd', 'a', 't', 'a' } );
		file.write( new byte[] { 0, 0, 0, 0 } ); // data size, set by close
		
		if( threaded ) {
			writer = new WriterThread( file, queue );
			writer.setDaemon( true );
			writer.start();
		}
	}

	public void writeBytes( byte[] data ) throws IOException {
		if( threaded ) {
			// The copy lets the caller reuse its buffer at once, since the writer thread may write
			// this block later.
			byte[] t = new byte[ data.length ];
			System.arraycopy(data, 0, t, 0, t.length);
			synchronized(queue) {
				queue.add( t );
				queue.notify();
			}
			// A failed write shows up only here, on a later call; the block just queued and any
			// behind it are not written.
			if( writer.hasFailed() ) {
				throw new IOException("WAV file writing terminated unexpectedly!");
			}
		} else {
			file.write( data );
		}
		dataBytes += data.length;
	}

	public void writeRange( byte[] data, int offset, int length ) throws IOException {
		if( threaded ) {
			byte[] t = new byte[ length ];
			System.arraycopy( data, offset, t, 0, t.length );
			
			synchronized(queue) {
				queue.add( t );
				queue.notify();
			}
			if( writer.hasFailed() ) {
				throw new IOException("WAV file writing terminated unexpectedly!");
			}
		} else {
			file.write( data, offset, length );
		}
		dataBytes += length;
	}
	
	public int getTotalSize() {
		return dataBytes + 44; // size including header
	}
	
	public int getFrameCount() {
		// E.g. 192000 bytes of 16-bit stereo give 192000 / 2 / 2 = 48000 frames.
		return dataBytes / channels / ( bitsPerSample / 8 ); // frame count
	}
	
	private static class WriterThread extends Thread {
		private final RandomAccessFile output;
		private final ArrayList<byte[]> queue;
		private boolean stopped = false;
		
		public WriterThread( RandomAccessFile output, ArrayList<byte[]> queue ) {
			this.output = output;
			this.queue = queue;
		}
		
		@Override
		public void run() {
			// Keeps looping after a stop request until the queue is empty, so close() loses no
			// queued data unless a write fails.
			while( !stopped || queue.size() > 0 ) {
				byte[] next = null;
				
				synchronized( queue ) {
					while( queue.size() == 0 && !stopped ) {
						try {
							// The 100 ms timeout rechecks the stop flag even when no notify
							// arrives.
							queue.wait(100);
						} catch( InterruptedException ex ) {
						}
					}
					if( queue.size() > 0 ) {
						next = queue.remove( 0 );
					}
				}
				if( next != null && next.length > 0 ) {
					try {
						output.write(next);
					} catch( IOException ex ) {
						// Setting the flag makes hasFailed() report the error to the next write;
						// blocks still queued are left unwritten.
						stopped = true;
						break;
					}
				}
			}
		}
		
		public boolean hasFailed() {
			return stopped;
		}
		
		public void requestStop() {
			stopped = true;
		}
	}
}
