/*
 * Buffers PCM bytes pushed by a producer in a fixed-size ring and hands them to a reader that
 * pulls through read, applying a gain on the way out. consume and consumeFloat write into the ring
 * and wake any waiting reader. read blocks in waitForData until enough bytes are buffered or
 * stopConsuming sets the stop flag, then copies at most the requested length. The first read after
 * construction or startConsuming waits for twice the requested amount.
 */
package com.torlemex.musicbox.UsbAudio;

import android.util.Log;

import java.io.IOException;

public class UsbAudioConsumer implements audio.DataConsumer
{
    private static final String TAG = "UsbAudioConsumer";
    private final RingBuffer ringBuffer;
    private audio.AudioFormat audioProps;
    private boolean warnedFloat=false;
    /**
     * Set by stopConsuming and cleared nowhere in this class, so once set every read returns 0.
     */
    private boolean stopped=false;
    private boolean firstRead=true;

    private class RingBuffer
    {
        private byte[] buffer;
        private volatile int writePos;
        private volatile int readPos;
        private double gain;

        RingBuffer(int size, int gainDb)
        {
            buffer=new byte[size];
            writePos = 0;
            readPos = 0;
            setGain(gainDb);
        }

        int available()
        {
            if(writePos==readPos) return 0;
            if(writePos>readPos) return writePos-readPos;
            return writePos + buffer.length - readPos;
        }

        /**
         * One byte always stays unused, so a full ring never has equal positions; a ring of 8
         * bytes holds at most 7.
         */
        int free()
        {
            if(writePos==readPos) return buffer.length-1;
            if(writePos>readPos) return buffer.length - (writePos - readPos) - 1;
            return readPos - writePos - 1;
        }

        int write(byte[] data, int offset, int length)
        {
            int free=free();
            if(free==0) return 0;
            if(length>=free) length=free;

            int written=0;
            while(length>0)
            {
                int count = length;
                // Splits the copy at the end of the array. With 8 bytes, writePos 6 and 4 to
                // write, 2 go to 6..7, writePos wraps to 0, and the other 2 go to 0..1.
                if(writePos + count >= buffer.length) count=buffer.length - writePos;
                System.arraycopy(data, offset, buffer, writePos, count);
                offset+=count;
                length-=count;
                written+=count;
                writePos += count;
                if(writePos==buffer.length) writePos =0;
            }
            return written;
        }

        // gain is applied to 16-bit (PCM_16BIT) data !
        private void applyGain(byte[] data, int offset, int length)
        {
            // must be on 16bit boundary
            int sourcePos=readPos;
            for (int index = offset; index < offset + length; index += 2)
            {
                // The low byte is masked to unsigned and the high byte keeps its sign through the
                // shift, giving a signed little-endian sample. Bytes 0x00, 0x40 give 16384. At
                // gain 1.995 that becomes 32686; at 3.981 it is about 65227 and clips to 32767.
                double sample = (buffer[sourcePos] & 0xff) | (buffer[sourcePos+1] << 8);
                sample *= gain;

                if (sample > 32767)
                {
                    data[index] = (byte)0xff;
                    data[index + 1] = (byte)0x7f;
                }
                else if (sample < -32768)
                {
                    data[index] = (byte)0x00;
                    data[index + 1] = (byte)0x80;
                }
                else
                {
                    int value = (int)Math.round(sample);
                    data[index] = (byte)(value & 0xff);
                    data[index + 1] = (byte)((value >> 8) & 0xff);
                }
                sourcePos+=2;
            }
        }

        int read(byte[] data, int offset, int length)
        {
            int available=available();
            if(available==0) return 0;
            if(length>=available) length=available;

            int read=0;
            while(length>0)
            {
                int count = length;
                if(readPos + count >= buffer.length) count=buffer.length - readPos;

                // Gain application is also the copy step, so bytes always pass through the 16-bit
                // scaling, even at a gain of 1.0. Each chunk ends at the array end, before readPos
                // wraps.
                applyGain(data, offset, count);
                offset+=count;
                length-=count;
                read+=count;
                readPos += count;
                if(readPos==buffer.length) readPos =0;
            }
            return read;
        }

        /**
         * Accepts only 0 to 18 in steps of 3 and maps each to 10^(dB/20), for example 6 dB to
         * 1.995. Any other value, negative ones included, gives unity gain.
         */
        void setGain(int gainDb)
        {
            if (gainDb == 0)
            {
                gain = 1.0;
            } else if (gainDb == 3)
            {
                gain = 1.413;
            } else if (gainDb == 6)
            {
                gain = 1.995;
            } else if (gainDb == 9)
            {
                gain = 2.818;
            } else if (gainDb == 12)
            {
                gain = 3.981;
            } else if (gainDb == 15)
            {
                gain = 5.623;
            } else if (gainDb == 18)
            {
                gain = 7.943;
            } else
            {
                gain = 1.0;
            }
            Log.d(TAG, "RingBuffer.setGain: gainDb " + gainDb + ", gain " + gain);
        }
    }

    public UsbAudioConsumer(int size, int gainDb)
    {
        ringBuffer = new RingBuffer(size, gainDb);
    }

    /**
     * Polls the ring, waiting up to 1 ms per round on the monitor or less when a notify arrives.
     * Returns false once the stop flag is seen, even if data is buffered.
     */
    private boolean waitForData(int length)
    {
        int available=0;
        while(!stopped && available<length)
        {
            available=ringBuffer.available();
            if(available < length)
            {
                synchronized (ringBuffer){
                    try{
                        ringBuffer.wait(1);
                    }catch(InterruptedException e){
                        // fine, go check how many are available, then if not - wait again
                    }
                }
            }
        }
        if(stopped) return false;
        return true;
    }

    @Override
    public void startConsuming() throws IOException
    {
        Log.d(TAG, "startConsuming");
        firstRead=true;
    }

    @Override
    public void stopConsuming()
    {
        Log.d(TAG, "stopConsuming");
        stopped=true;
        synchronized(ringBuffer){
            ringBuffer.notifyAll();
        }
    }

    @Override
    public void consume(byte[] data, int offset, int length) throws IOException
    {
        int written=ringBuffer.write(data, offset, length);
        if(written!=length) Log.e(TAG, "consume: buffer overrun - " + length + " sent, " + written + " written");
        synchronized(ringBuffer){
            ringBuffer.notifyAll();
        }
    }

    @Override
    public void consumeFloat(float[] data, int offset, int length) throws IOException
    {
        if(!warnedFloat){
            Log.w(TAG, "consume: float version, length " + length);
            warnedFloat=true;
        }
        // we must convert float to the used format/bits

        if(audioProps==null) throw new IOException("Consumer cannot handle float input! audioProps not set.");

        // audioProps must be set through setAudioProps, with a whole number of bytes per sample,
        // or an IOException is thrown before anything is written. Each float is truncated, and its
        // low bytes are stored least significant first: at 16 bits, 300.7 becomes 300, written as
        // 0x2C, 0x01.
        if(audioProps.getBitsPerSample()%8!=0) throw new IOException("Consumer cannot handle float input! Conversion to used bit size " + audioProps.getBitsPerSample() + " bits not supported!");

        byte[] tmp=new byte[length*(audioProps.getBitsPerSample()/8)];
        int pos=0;
        for(int i=offset;i<offset+length;i++)
        {
            long val=(long)data[i];
            for(int n=0;n<audioProps.getBitsPerSample()/8;n++)
            {
                tmp[pos++]= (byte)((val >> (n*8)) & 0xff);
            }
        }
        int written=ringBuffer.write(tmp, 0, tmp.length);
        if(written!=tmp.length) Log.e(TAG, "consume (float): buffer overrun - " + tmp.length + " sent, " + written + " written");
        synchronized(ringBuffer){
            ringBuffer.notifyAll();
        }
    }

    public int read(byte[] data, int offset, int length)
    {
        int len=length;
        // A 4096-byte first request waits for 8192 bytes but returns only 4096, leaving the rest
        // buffered as a reserve.
        if(firstRead){
            len=length*2;   // on the first read, wait for twice the requested amount
            firstRead=false;
        }
        boolean ok=waitForData(len);
        if(!ok) return 0;
        return ringBuffer.read(data, offset, length);
    }

    @Override
    public void flush()
    {
    }

    @Override
    public void close()
    {
    }

    @Override
    public void setAudioProps(audio.AudioFormat audioProps)
    {
        this.audioProps=audioProps;
    }

    public void setGain(int gainDb)
    {
        ringBuffer.setGain(gainDb);
    }
}
