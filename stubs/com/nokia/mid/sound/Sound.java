package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's Sound, the phone's tone player (a device): it takes the tone
 * bytes and plays nothing. Missing bytes fail, as on the phone.
 */
public class Sound
{
    public static final int FORMAT_TONE = 1;

    public Sound(byte[] data, int type)
    {
        if (data == null)
        {
            throw new IllegalArgumentException("no sound data");
        }
    }

    public void play(int loop)
    {
    }

    public void stop()
    {
    }
}
