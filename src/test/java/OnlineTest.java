/*
 * Runs the online check and the question update against a local HTTP port, first with nothing
 * listening, then with Python's http.server serving the files under stubs/server. The tests run in
 * name order and build on one another: a needs the server down, b starts it, and c and d read the
 * record stores that b and c wrote into the emulator's in-memory RMS.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The online check and the question update, against the content server stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest
{
    static int port;
    static Process server;
    static QuizCanvas c;

    @BeforeClass
    public static void start() throws Exception
    {
        // Port 0 lets the system pick a free port. Closing the socket at once leaves that port
        // free for the MIDlet's Pager-URL until b starts the server there.
        try (ServerSocket s = new ServerSocket(0))
        {
            port = s.getLocalPort();
        }
        c = Phone.start(port);
        Phone.waitFor(() -> c.screenState == 4, "the press-a-key prompt");
        Phone.toMenu();
    }

    @AfterClass
    public static void stop()
    {
        if (server != null) server.destroy();
    }

    /** Plays a session that fire ends at once, up to the online check's question. */
    static void playToTheOnlineCheck(boolean usedUpChapter) throws Exception
    {
        // With every question of chapter 0 answered, the update's question follows the online
        // check, as in test a, or comes when the check is declined, as in test c.
        if (usedUpChapter) Arrays.fill(c.answered[0], true);
        Phone.press(Phone.FIRE, () -> c.screenState == 3, "a question");
        Phone.endSession();
        Phone.press(Phone.FIRE, () -> c.screenState == 5, "the online check's question");
        Phone.shows(c.labels[27]);
    }

    /** Answers a question on screen: fire takes the highlighted choice, down highlights no. */
    static void answer(boolean yes, int page) throws Exception
    {
        if (!yes) Phone.press(Phone.DOWN, () -> c.selectedOption == 1, "no");
        Phone.press(Phone.FIRE, () -> Phone.text().equals(c.labels[page]), "label " + page);
    }

    static byte[] store(String name) throws Exception
    {
        try
        {
            // Passing false opens the store without creating it, so a store the game never wrote
            // throws and the method gives null. Record 1 is the first record ID a store hands out.
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    @Test
    public void a_withoutTheServerBothFailAndNothingChanges() throws Exception
    {
        byte[] questions = c.questionData.clone();
        playToTheOnlineCheck(true);
        // With no server, getIndex's fetch gives no body, and the read throws before slot and
        // questionSet are set, so both stay 1 and the check ends on labels[22]. The update then
        // ends on labels[25], and no store is written.
        answer(true, 22);
        Phone.press(Phone.FIRE, () -> c.screenState == 5, "the update's question");
        Phone.shows(c.labels[26]);
        answer(true, 25);
        Phone.toMenu();
        assertEquals(1, c.slot);
        assertEquals(1, c.questionSet);
        assertEquals(null, store("config.non"));
        assertEquals(null, store("questions.pkg"));
        assertArrayEquals(questions, c.questionData);
    }

    @Test
    public void b_onlineCheckStoresTheServersConfig() throws Exception
    {
        server = new ProcessBuilder("python3", "-m", "http.server", "" + port, "--bind", "127.0.0.1",
            "--directory", "stubs/server").redirectErrorStream(true).redirectOutput(new File("target/server.log")).start();
        // Polls until a connection to the port succeeds, so the game's first fetch does not race
        // the server's start.
        Phone.waitFor(() -> {
            try (Socket s = new Socket("127.0.0.1", port)) { return true; } catch (Exception e) { return false; }
        }, "the server");

        playToTheOnlineCheck(false);
        // The served index names slot 2 and question set 2, and the config fetched for it is
        // stored under the fixed name config.non.
        answer(true, 21);
        Phone.toMenu();
        assertEquals(2, c.slot);
        assertEquals(2, c.questionSet);
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/config2.non").toPath()), store("config.non"));
    }

    @Test
    public void c_updateReplacesTheQuestionsAndClearsProgress() throws Exception
    {
        playToTheOnlineCheck(true);
        // Declining the check still leads to the update's question, since chapter 0 is used up;
        // yes there ends on labels[24].
        answer(false, 26);
        answer(true, 24);
        Phone.toMenu();
        byte[] pkg = Files.readAllBytes(new File("stubs/server/questions2.pkg").toPath());
        assertArrayEquals(pkg, store("questions.pkg"));
        // The package keeps the question data in its last bytes. With a 500-byte package and 400
        // bytes of questions, bytes 100 to 499 must equal questionData.
        assertArrayEquals(Arrays.copyOfRange(pkg, pkg.length - c.questionData.length, pkg.length), c.questionData);
        // A new boolean array is all false, so every chapter's progress must have been cleared.
        for (boolean[] chapter : c.answered) assertArrayEquals(new boolean[chapter.length], chapter);
    }

    @Test
    public void d_nextStartReadsTheStoredConfigAndQuestions() throws Exception
    {
        // restart runs startApp again, so the new canvas must take the adaptive setting, the
        // labels, the questions and the slot from the stores that b and c wrote.
        QuizCanvas next = Phone.restart();
        Phone.waitFor(() -> next.screenState == 4, "the press-a-key prompt");
        assertTrue(next.adaptive);
        assertEquals("Play levels", next.labels[0]);
        assertArrayEquals(c.questionData, next.questionData);
        assertEquals(2, next.slot);
    }
}
