/*
 * Builds recording paths of the form directory/prefix__timestamp_NNNN.extension with a counter
 * that rises on every call, and also reports free space in the directory and creates it when
 * absent.
 */
package storage;

import android.os.StatFs;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RecordingFileNamer {
	private final String directory, prefix, extension;
	private final static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
	private int fileIndex;
	
	public RecordingFileNamer( String directory, String prefix, String extension ) {
		this.directory = directory;
		this.prefix = prefix;
		this.extension = extension;
	}
	
	public long availableBytes() {
		StatFs fsStats = new StatFs( this.directory );
		// Casting to long before multiplying keeps large volumes from overflowing int.
		return (long)fsStats.getAvailableBlocks() * fsStats.getBlockSize();
	}
	
	public String nextFileName() {
		StringBuilder sb = new StringBuilder( directory ).append( File.separator ).append( prefix ).append( "__" );
		
		// The counter starts at 0 and is zero-padded to four digits, e.g. index 7 gives _0007.
		sb.append( timestampFormat.format( new Date() ) ).append( "_" ).append( new DecimalFormat("0000").format( fileIndex ) ).append( "." ).append( extension );
		
		++fileIndex;
		
		return sb.toString(); 
	}
	
	public boolean ensureDirectory() {
		File f = new File( this.directory + File.separator );
		
		if( !f.exists() ) {
			return f.mkdirs();
		} else {
			return true;
		}
	}
}
