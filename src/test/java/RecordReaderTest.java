/*
 * Checks RecordReader's fallbacks and its UTF decoder. Reads from a missing file, or from short or
 * negative-counted data, give 0, false or null rather than throwing. decodeUTF reads a two-byte
 * length and then that many bytes, and refuses malformed or cut-off input with the matching
 * exception.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;

import org.junit.Test;

/** The reading rules that config.non, questions.pkg and the stores rest on. */
public class RecordReaderTest
{
    static DataInputStream bytes(int... values)
    {
        // The cast keeps the low eight bits, so 0xFF becomes the byte -1.
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) data[i] = (byte) values[i];
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    @Test
    public void failedReadsGiveDefaults()
    {
        RecordReader reader = new RecordReader();
        reader.open("missing.non");
        assertEquals(0, reader.readInt());
        assertFalse(reader.readBoolean());
        assertNull(reader.readString());
        assertNull(reader.readIntArray());
        assertNull(reader.readStringArray());

        // Four 0xFF bytes read as the int -1.
        reader.input = bytes(0xFF, 0xFF, 0xFF, 0xFF);
        assertNull("a negative count", reader.readStringArray());
        // A count of 2 with only one int after it.
        reader.input = bytes(0, 0, 0, 2, 0, 0, 0, 7);
        assertNull("a short array", reader.readIntArray());
    }

    @Test
    public void decodeUTFRefusesMalformedOrTruncatedInput() throws IOException
    {
        // Six bytes: a takes one, é two and € three, giving three characters.
        assertEquals("a\u00e9\u20ac", RecordReader.decodeUTF(bytes(0, 6, 'a', 0xC3, 0xA9, 0xE2, 0x82, 0xAC)));
        // A lone continuation byte, a lead byte without its continuation, and a sequence cut short
        // by the length are format errors; a length past the end of the data is an EOF.
        refuses(UTFDataFormatException.class, bytes(0, 1, 0x80));
        refuses(UTFDataFormatException.class, bytes(0, 2, 0xC3, 'A'));
        refuses(UTFDataFormatException.class, bytes(0, 2, 0xE2, 0x82));
        refuses(UTFDataFormatException.class, bytes(0, 1, 0xC3));
        refuses(EOFException.class, bytes(0, 5, 'a', 'b'));
    }

    static void refuses(Class<? extends IOException> expected, DataInputStream in)
    {
        try
        {
            RecordReader.decodeUTF(in);
            fail("decoded");
        }
        catch (IOException e)
        {
            // The class must match exactly, so a subclass would fail.
            assertEquals(expected, e.getClass());
        }
    }
}
