import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game as the phone does: the MIDlet Trivia in MicroEmulator's Headless, one per test JVM,
 * with the project's JAD; keys are pressed on its canvas.
 */
public class Phone
{
    public static final int UP = -1, DOWN = -2, FIRE = -5;

    public static MIDlet midlet;

    /** The code of the digit key n. */
    public static int key(int n)
    {
        return '0' + n;
    }

    /** Starts the MIDlet, its Pager-URL pointed at the given port of this machine. */
    public static QuizCanvas start(int port) throws Exception
    {
        File jad = File.createTempFile("trivia", ".jad");
        jad.deleteOnExit();
        Files.writeString(jad.toPath(), Files.readString(new File("Trivia.jad").toPath())
            .replaceAll("Pager-URL: .*", "Pager-URL: http://127.0.0.1:" + port + "/"));
        Thread t = new Thread(() -> Headless.main(new String[] {
            "--rms", "memory", "--appclassloader", "system", "Trivia", "--propertiesjad", jad.getPath()}));
        t.setDaemon(true);
        t.start();
        waitFor(() -> current() instanceof QuizCanvas, "the canvas");
        midlet = MIDletBridge.getCurrentMIDlet();
        return canvas();
    }

    /** The game's next start: Trivia builds a new canvas, as the phone does at startApp. */
    public static QuizCanvas restart() throws Exception
    {
        QuizCanvas old = canvas();
        ((Trivia) midlet).startApp();
        waitFor(() -> current() != old && current() instanceof QuizCanvas, "a new canvas");
        return canvas();
    }

    /** What the MIDlet shows; read without Display.getDisplay, which would race the MIDlet's own. */
    public static Displayable current()
    {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        DisplayAccess display = m == null ? null : MIDletBridge.getMIDletAccess(m).getDisplayAccess();
        return display == null ? null : display.getCurrent();
    }

    public static QuizCanvas canvas()
    {
        return (QuizCanvas) current();
    }

    /**
     * Lets the game settle into its key loop (each screen clears the key as it starts), presses a
     * key, then waits until the condition comes true.
     */
    public static void press(int key, BooleanSupplier then, String what) throws Exception
    {
        Thread.sleep(300);
        canvas().keyPressed(key);
        waitFor(then, what);
    }

    /** Fire on the prompt, a notice or a page that leads back to the menu. */
    public static void toMenu() throws Exception
    {
        press(FIRE, () -> canvas().screenState == 1, "the menu");
    }

    /** Fire on a question ends the session: the summary, then the grade of no right answer. */
    public static void endSession() throws Exception
    {
        press(FIRE, () -> text().startsWith(canvas().labels[9]), "the summary");
        press(FIRE, () -> text().equals(canvas().labels[15]), "the grade");
    }

    /** The text on screen: the wrapped lines joined. */
    public static String text()
    {
        QuizCanvas c = canvas();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < c.lineCount; i++)
        {
            if (c.lines[i] != null) text.append(' ').append(c.lines[i]);
        }
        return text.toString().replaceAll("\\s+", " ").trim();
    }

    /** Waits until the text on screen is the label's. */
    public static void shows(String label) throws Exception
    {
        waitFor(() -> text().equals(label.replaceAll("\\s+", " ").trim()), label);
    }

    public static void waitFor(BooleanSupplier condition, String what) throws Exception
    {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(50))
        {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
        }
    }
}
