/*
 * Loads a byte stream from record 1 of a named record store, or from a resource of the same name
 * if that fails. It then reads ints, booleans, strings and arrays from that one shared stream in
 * sequence. open must run before any read, and every read method swallows errors and returns null,
 * 0 or false. saveRecord writes a byte array as the only record of a fresh store. throttle paces a
 * loop by sleeping until 100 ms have passed since the frame start it last recorded.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UTFDataFormatException;

import javax.microedition.rms.RecordStore;

public class RecordReader
{
    /**
     * Every read method consumes from this stream; it is null until open succeeds with a name.
     */
    public DataInputStream input;
    /**
     * -1 after an earlier stream is closed, 0 after open runs with a name.
     */
    private int state;
    /**
     * Millisecond timestamps that throttle keeps between calls.
     */
    private long lastFrameTime;
    private long frameStart;
    private long frameDelta;

    public RecordReader()
    {
    }

    /**
     * Any stream already open is closed first, so the reader holds one stream at a time; with a
     * null name open only closes.
     */
    public final void open(String recordStoreName)
    {
        try
        {
            if (input != null)
            {
                input.close();
                state = -1;
                input = null;
            }

            if (recordStoreName != null)
            {
                try
                {
                    // try to read from the recordstore
                    RecordStore store = RecordStore.openRecordStore(recordStoreName, false);
                    try
                    {
                    // getRecord hands back the record's bytes, so the store can be closed at once
                    // while reading goes on from memory.
                    input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                    }
                    finally
                    {
                    store.closeRecordStore(); // close the store
                    }
                }
                catch (Exception e)
                {
                }

                // Reached when the store is missing or has no record 1, since those errors were
                // swallowed above.
                if (input == null)
                {
                    // try to read from a resource
                    input = new DataInputStream(getClass().getResourceAsStream(recordStoreName));
                }

                state = 0;
            }
        }
        catch (Exception e)
        {
        }
    }
    
    /**
     * Replaces the store's whole content with one record holding data; any error, including a null
     * array, is swallowed and the caller gets no signal.
     */
    public final void saveRecord(String fileName, byte[] data)
    {
        try
        {
            try
            {
                // The old store goes, so the new record gets id 1, the id open reads; failure, such
                // as no store yet, is ignored.
                RecordStore.deleteRecordStore(fileName);
            }
            catch (Exception e)
            {
            }
                    
            // Opening with true creates the store anew after the delete above.
            RecordStore store = RecordStore.openRecordStore(fileName, true);
            store.addRecord(data, 0, data.length); // create a new record
            store.closeRecordStore(); // close the store
        }
        catch (Exception e) {}
    }

    /**
     * Expects a four-byte count followed by that many length-prefixed strings; on any error,
     * including a negative count, null is returned and the bytes read so far stay consumed.
     */
    public final String[] readStringArray()
    {
        try
        {
            int len = input.readInt();
            String[] array = new String[len];

            for (int i = 0; i < len; i++)
            {
                array[i] = decodeUTF(input);
            }
            return array;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Reads a big-endian count and then that many ints, e.g. 00 00 00 02, 00 00 00 05, 00 00 00 07
     * gives {5, 7}; errors give null.
     */
    public final int[] readIntArray()
    {
        try
        {
            int len = input.readInt();
            int[] intArray = new int[len];
            
            for (int i = 0; i < len; ++i)
            {
                intArray[i] = input.readInt();
            }
            return intArray;
        }
        catch (Exception e)
        {
            return null;
        }
    }
    
    /**
     * Returns 0 at end of stream or on error, so a stored 0 and a failed read look alike.
     */
    public final int readInt()
    {
        try
        {
            return input.readInt();
        }
        catch (Exception e)
        {
        }
        return 0;
    }
    
    /**
     * Returns false on error, in the same way readInt returns 0.
     */
    public final boolean readBoolean()
    {
        try
        {
            return input.readBoolean();
        }
        catch (Exception e)
        {
        }
        
        return false;
    }

    /**
     * Returns null if the stream is exhausted or the bytes are not valid modified UTF-8.
     */
    public final String readString()
    {
        try
        {
            return decodeUTF(input);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    // 0 marks the frame start; any other value waits until 100 ms have passed since then
    public final void throttle(long maxfps)
    {
        long frameEnd = System.currentTimeMillis();

        if (maxfps == 0)
        {
            frameStart = frameEnd;
        }
        else
        {
            // Milliseconds between this nonzero call and the one before.
            frameDelta = frameEnd - lastFrameTime;
            lastFrameTime = frameEnd;
            // Example: frameStart 1000 and now 1030 give s = 70, so the thread sleeps 70 ms; after
            // 100 ms s is zero or less and no sleep happens. The value of maxfps only picks the
            // branch.
            long s = 100L - (frameEnd - frameStart);
            if (s > 0)
            {
                try
                {
                    Thread.sleep(s);
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    /**
     * Decodes the modified UTF-8 form used by DataInput: an unsigned two-byte length, then
     * sequences of one, two or three bytes, each giving one char. A truncated sequence, a bad
     * continuation byte or a lead byte of 10xx or 1111 throws UTFDataFormatException.
     */
    public static final String decodeUTF(final DataInputStream in) throws IOException
    {
        int utflen = in.readUnsignedShort();
        StringBuffer str = new StringBuffer(utflen);
        byte bytearr[] = new byte[utflen];
        int c;
        int char2;
        int char3;
        int count = 0;

        // readFully throws EOFException if fewer than utflen bytes remain.
        in.readFully(bytearr, 0, utflen);

        while (count < utflen)
        {
            c = bytearr[count] & 0xff;

            switch (c >> 4)
            {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    /* 0xxxxxxx */
                    count++;
                    str.append((char) c);
                    break;
                case 12:
                case 13:
                    /* 110x xxxx 10xx xxxx */
                    count += 2;
                    // Makes sure both bytes lie inside the buffer before indexing.
                    if (count > utflen)
                    {
                        throw new UTFDataFormatException();
                    }
                    char2 = bytearr[count - 1];
                    if ((char2 & 0xC0) != 0x80)
                    {
                        throw new UTFDataFormatException();
                    }
                    // Example: C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
                    str.append((char) (((c & 0x1F) << 6) | (char2 & 0x3F)));
                    break;
                case 14:
                    /* 1110 xxxx 10xx xxxx 10xx xxxx */
                    count += 3;
                    if (count > utflen)
                    {
                        throw new UTFDataFormatException();
                    }
                    char2 = bytearr[count - 2];
                    char3 = bytearr[count - 1];
                    if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
                    {
                        throw new UTFDataFormatException();
                    }
                    // Example: E2 82 AC gives 0x2000 | 0x80 | 0x2C = 0x20AC.
                    str.append((char) (((c & 0x0F) << 12) | ((char2 & 0x3F) << 6) | ((char3 & 0x3F) << 0)));
                    break;
                default:
                    /* 10xx xxxx, 1111 xxxx */
                    throw new UTFDataFormatException();
            }
        }
        // The number of chars produced may be less than utflen
        return new String(str);
    }
    
    /**
     * Example: "abc" gives "cba"; an empty string gives an empty string, and null throws.
     */
    public static final String reverse(String str)
    {
        char[] rev_text = new char[str.length()];
        
        for (int i = 0; i < rev_text.length; i++)
        {
            rev_text[i] = str.charAt(str.length() - 1 - i);
        }
        return new String(rev_text);
    }
}
