/*
 * Drives start-up and the main menu of one MIDlet run by key presses: the press-a-key prompt,
 * moving through the four items, the info and about pages, and exit. The tests share the static
 * canvas and run in name order. Each one starts where the one before left the menu, so b leaves
 * the highlight on the second item for c. d destroys the MIDlet, so it must stay last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Start, menu, info and about pages, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest
{
    static QuizCanvas c;

    @BeforeClass
    public static void start() throws Exception
    {
        c = Phone.start(1);
    }

    @Test
    public void a_startShowsThePromptThenTheMenu() throws Exception
    {
        Phone.waitFor(() -> c.screenState == 4, "the press-a-key prompt");
        assertEquals("Press any key", c.labels[18]);
        assertEquals(2, c.questionOffsets.length);
        assertNotNull("the start tone was read", c.sound);
        Phone.toMenu();
        assertEquals("Play Info About Exit", String.join(" ", c.menuItems));
    }

    @Test
    public void b_upAndDownMoveWithinTheFourItems() throws Exception
    {
        // At the first item, up leaves menuIndex at 0, so the test can only wait for
        // lastKeyPressed to return to 0, which shows the key was taken.
        Phone.press(Phone.UP, () -> c.lastKeyPressed == 0, "the key");
        Phone.press(Phone.DOWN, () -> c.menuIndex == 1, "the second item");
        // Three downs from index 1 would reach 4, but the highlight stops at the last item, 3.
        for (int i = 0; i < 3; i++) Phone.press(Phone.DOWN, () -> c.lastKeyPressed == 0, "the key");
        assertEquals(3, c.menuIndex);
        Phone.press(Phone.UP, () -> c.menuIndex == 2, "the third item");
        Phone.press(Phone.UP, () -> c.menuIndex == 1, "the second item");
    }

    @Test
    public void c_infoAndAboutPagesScrollAndReturn() throws Exception
    {
        Phone.press(Phone.FIRE, () -> c.screenState == 2, "the info page");
        Phone.shows(c.labels[4]);
        List<Integer> lineTops = new ArrayList<>();
        // Records the y of each drawn line and ignores colour, font and line calls, so the page's
        // line spacing can be measured without a screen.
        c.drawScrollPage(new Graphics()
        {
            public void setColor(int color) {}
            public void setFont(Font font) {}
            public void drawString(String line, int x, int y, int anchor) { lineTops.add(y); }
            public void drawLine(int x1, int y1, int x2, int y2) {}
        });
        assertEquals("lines stand as far apart as the scroll steps", c.menuLineHeight, lineTops.get(1) - lineTops.get(0));
        int top = c.scrollOffset;
        // A down step moves the text up by one line height, which lowers scrollOffset; up brings
        // it back.
        Phone.press(Phone.DOWN, () -> c.scrollOffset == top - c.menuLineHeight, "a scroll down");
        Phone.press(Phone.UP, () -> c.scrollOffset == top, "a scroll up");
        Phone.toMenu();

        // The menu keeps the highlight on info after that page, so one down reaches about.
        Phone.press(Phone.DOWN, () -> c.menuIndex == 2, "the about item");
        Phone.press(Phone.FIRE, () -> c.screenState == 2, "the about page");
        Phone.shows(c.labels[5]);
        // Any key leaves the about page, here digit 5, not only fire.
        Phone.press(Phone.key(5), () -> c.screenState == 1, "the menu");
    }

    @Test
    public void d_exitDestroysTheMidlet() throws Exception
    {
        Phone.press(Phone.DOWN, () -> c.menuIndex == 3, "the exit item");
        // Exit ends the MIDlet, so the emulator's current MIDlet is no longer the one Phone
        // started.
        Phone.press(Phone.FIRE, () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet, "the MIDlet destroyed");
    }
}
