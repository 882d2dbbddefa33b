/*
 * MIDlet entry point: on start it builds a QuizCanvas, shows it and runs it on a new thread, so
 * the canvas must be Runnable; destroying it only signals completion.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Trivia extends MIDlet
{
    public Trivia() {}
    
    public void startApp()
    {
        final QuizCanvas canvas = new QuizCanvas(this);
        
        Display.getDisplay(this).setCurrent(canvas);
        
        new Thread(canvas).start();
    }
    
    public void pauseApp()
    {
    }
    
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
        notifyDestroyed();
    }
}
