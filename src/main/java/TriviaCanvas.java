/*
 * Base full-screen canvas that stores the latest pressed and released key codes for polling,
 * repaints synchronously on demand, and plays tone sounds read from resources. Subclasses supply
 * drawFrame, which paint calls after updating the screen size, and any exception thrown while
 * drawing is swallowed.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public abstract class TriviaCanvas extends FullCanvas
{
    // key codes
    public int    keyLeft        = -3;
    public int    keyRight       = -4;
    public int    keyLeftSoft    = -6;
    public int    keyRightSoft   = -7;
    public int    keyUp          = -1;
    public int    keyDown        = -2;
    public int    keyFire        = -5;
    public int    keyZero        = 0;
    /**
     * 49 to 57 are the character codes of the digits 1 to 9.
     */
    public int    key1           = 49;
    public int    key2           = 50;
    public int    key3           = 51;
    public int    key4           = 52;
    public int    key5           = 53;
    public int    key6           = 54;
    public int    key7           = 55;
    public int    key8           = 56;
    public int    key9           = 57;

    // screen size
    public int              screenWidth   = getWidth();
    public int              screenHeight  = getHeight();
    
    // key buffers
    public int lastKeyPressed;
    public int lastKeyReleased;
    
    // sound
    public Sound sound;
    
    public TriviaCanvas()
    {
    }

    /**
     * serviceRepaints blocks until the pending paint has run, so the frame is on screen when
     * refresh returns.
     */
    public void refresh()
    {
        repaint();
        serviceRepaints();
    }
    
    public void paint(Graphics gr)
    {
        // The size is read again on each paint so drawFrame sees the current dimensions.
        screenWidth  = getWidth();
        screenHeight = getHeight();
        
        try
        {
            drawFrame(gr);
        }
        catch (Exception e) { }
    }
    
    public abstract void drawFrame(Graphics gr);

    // keypress events
    public void keyPressed(int keyCode)
    {
        // Only the latest code is kept; a newer event overwrites one that has not been read.
        lastKeyPressed = keyCode;
    }
    
    public void keyReleased(int keyCode)
    {
        lastKeyReleased = keyCode;
    }
    
    // read a resource file into a byte array
    public final byte[] readResource(String name)
    {
        // Copies the stream a byte at a time until read returns -1; any error, such as a missing
        // resource, yields null.
        try
        {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(name));
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int r;
            
            while ((r = dis.read()) != -1) bos.write(r);
            dis.close();
            
            return bos.toByteArray();
        }
        catch (Exception e)
        {
            return null;
        }
    }
    
    // play a sound resource once
    public void playSound(String filename)
    {
        // An empty name means no sound; a null name throws here, before the try.
        if (filename.length() == 0)
        {
            return;
        }
        
        try
        {
            // Each call replaces the stored Sound, so stopSound stops only the latest one; the
            // bytes must be in tone format.
            sound = new Sound(readResource(filename), Sound.FORMAT_TONE);
            sound.play(1);
        }
        catch (Exception e)
        {
        }
    }
    
    public void stopSound()
    {
        try
        {
            // Errors, such as no sound having been played yet, are ignored.
            sound.stop();
        }
        catch (Exception e)
        {
        }
    }
}
