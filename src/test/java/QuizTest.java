/*
 * Plays quiz sessions by key presses on one shared MIDlet run: scoring, lives and the answer
 * timer, adaptive rounds that move the level, the image a question record names, stored progress,
 * and text wrapping. No test order is fixed here. So fresh() resets the random source, progress
 * and the online check before each test, and each test puts back any other field it changes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Quiz sessions, adaptive levels, progress and text display. */
public class QuizTest
{
    /**
     * Replaced by the progress test's restart; after that, every later test and fresh() work on
     * the new canvas.
     */
    static QuizCanvas c;

    @BeforeClass
    public static void start() throws Exception
    {
        c = Phone.start(1);
        Phone.waitFor(() -> c.screenState == 4, "the press-a-key prompt");
        Phone.toMenu();
    }

    /**
     * Each test starts at the menu with no question answered, questions and answers in the order of
     * questions.pkg (a random source that gives 0), and no online check.
     */
    @Before
    public void fresh()
    {
        // Only nextInt() is overridden; Random's other methods, such as nextInt(int), keep their
        // usual results.
        c.random = new Random()
        {
            public int nextInt()
            {
                return 0;
            }
        };
        for (boolean[] chapter : c.answered) Arrays.fill(chapter, false);
        // With the check off, fire on the grade returns to the menu instead of asking about the
        // check.
        c.offerOnlineCheck = false;
    }

    static void play() throws Exception
    {
        Phone.press(Phone.FIRE, () -> c.screenState == 3, "a question");
    }

    /** Answers with a digit key, then waits for the feedback or the next screen's text. */
    static void answer(int n, String then) throws Exception
    {
        Phone.press(Phone.key(n), () -> Phone.text().equals(then), then);
    }

    /** From a notice to the next question. */
    static void next() throws Exception
    {
        Phone.press(Phone.FIRE, () -> c.screenState == 3, "the next question");
    }

    static void notice(String then) throws Exception
    {
        Phone.press(Phone.FIRE, () -> Phone.text().equals(then), then);
    }

    @Test
    public void sessionScoresAnswersAndEndsOnLivesOrFire() throws Exception
    {
        // Keeps the update's question from following the grade, so toMenu reaches the menu.
        c.offerQuestionUpdate = false;
        play();
        answer(1, "Yes, Paris.");
        assertEquals(10, c.score);
        next();
        answer(1, "H2O is water.");
        // Each miss costs one of the 3 lives. The wrong second answer leaves 2, the one-second
        // limit lets the third question time out for 1, and the wrong fourth answer ends the
        // session on labels[8].
        c.timeLimit = 1;
        next();
        Phone.waitFor(() -> c.lives == 2, "a life lost");
        Phone.waitFor(() -> Phone.text().equals("It is the Volga."), "the timer to run out");
        // The limit goes back to 30 before the fourth question, so that question cannot time out.
        c.timeLimit = 30;
        next();
        Phone.waitFor(() -> c.lives == 1, "a life lost");
        answer(1, "A spider has eight legs.");
        notice(c.labels[8]);
        notice("Correct: 1 of 4 Score: 10");
        notice(c.labels[14]);
        Phone.toMenu();

        play();
        // Fire on a question ends the session at once: none of 4 right, no score, and lives back
        // at 3.
        Phone.press(Phone.FIRE, () -> Phone.text().equals("Correct: 0 of 4 Score: 0"), "the summary");
        assertEquals(3, c.lives);
        notice(c.labels[15]);
        Phone.toMenu();
    }

    @Test
    public void adaptiveRoundsMoveTheLevel() throws Exception
    {
        c.adaptive = true;
        c.offerQuestionUpdate = false;
        play();
        // Answers 1, 2, 2 and 2 are all right. Four of four gives 60 and grade labels[12], and the
        // next round starts one level up with that level's image.
        answer(1, "Yes, Paris.");
        next();
        answer(2, "Water it is.");
        next();
        answer(2, "Right, the Volga.");
        next();
        answer(2, "Eight legs.");
        notice("Correct: 4 of 4 Score: 60");
        notice(c.labels[12]);
        Phone.press(Phone.FIRE, () -> c.screenState == 4, "the next round's prompt");
        assertEquals(1, c.levelIndex);
        assertEquals(c.levelTable[1], c.loadedImage);

        Phone.press(Phone.FIRE, () -> c.screenState == 3, "the next round");
        Phone.endSession();
        // Ending the next round with nothing right drops the level back to 0.
        Phone.press(Phone.FIRE, () -> c.screenState == 4, "the prompt");
        assertEquals(0, c.levelIndex);
        notice(c.labels[16]);
        Phone.toMenu();

        // The last life lost ends the adaptive session too, after this round's grade.
        fresh();
        // fresh() leaves adaptive on, so this session is adaptive too.
        play();
        answer(1, "Yes, Paris.");
        next();
        answer(1, "H2O is water.");
        next();
        answer(1, "It is the Volga.");
        next();
        answer(1, "A spider has eight legs.");
        notice(c.labels[8]);
        notice("Correct: 1 of 4 Score: 10");
        notice(c.labels[14]);
        Phone.press(Phone.FIRE, () -> c.screenState == 4, "the prompt");
        notice(c.labels[16]);
        Phone.toMenu();
        c.adaptive = false;
    }

    @Test
    public void aQuestionShowsTheImageItsRecordNumbers() throws Exception
    {
        byte[] shipped = c.questionData;
        c.questionData = shipped.clone();
        int record = c.questionOffsets[0][2];
        // A record opens with a two-byte big-endian text length, and skipping it and the text
        // reaches the image reference. Bytes 0x01 0x2C give 300, so imageRef = record + 302.
        int imageRef = record + 2 + ((shipped[record] & 255) << 8 | shipped[record + 1] & 255);
        c.questionData[imageRef + 3] = 8; // the third question's image number, after its text
        // With the first two questions of chapter 0 answered and the random source at 0, the
        // session opens on the third question, whose changed copy names image 8.
        c.answered[0][0] = c.answered[0][1] = true;
        c.offerQuestionUpdate = false;
        play();
        assertEquals(8, c.loadedImage);
        Phone.endSession();
        Phone.toMenu();
        c.questionData = shipped;
    }

    @Test
    public void progressIsStoredAndAUsedUpChapterStartsOver() throws Exception
    {
        c.offerQuestionUpdate = true;
        play();
        Phone.endSession();
        Phone.toMenu();

        // restart builds a new canvas from the stores. The session just ended left only the first
        // question of chapter 0 marked.
        c = Phone.restart();
        Phone.waitFor(() -> c.screenState == 4, "the press-a-key prompt");
        assertArrayEquals(new boolean[] {true, false, false}, c.answered[0]);
        assertArrayEquals(new boolean[] {false, false, false}, c.answered[1]);
        Phone.toMenu();

        fresh();
        Arrays.fill(c.answered[0], true);
        // A used-up chapter starts over: its flags clear, and the question now shown is marked
        // again.
        play();
        assertArrayEquals(new boolean[] {true, false, false}, c.answered[0]);
        Phone.endSession();
        // The update is offered because chapter 0 was used up and offerQuestionUpdate is on;
        // choosing no then leads back to the menu.
        Phone.press(Phone.FIRE, () -> Phone.text().equals(c.labels[26]), "the update's question");
        Phone.press(Phone.DOWN, () -> c.selectedOption == 1, "no");
        Phone.toMenu();
    }

    @Test
    public void textWrapsRightToLeftAndNumbersTransliteratedAnswers() throws Exception
    {
        String text = "Which of these rivers flows through the most countries of Europe on its way to the sea?";
        c.wrapText(text, true, c.bodyFont, 0);
        assertTrue(c.lineCount > 1);
        StringBuilder read = new StringBuilder();
        // Right-to-left lines come reversed. Reversing each back and joining them with spaces
        // gives the text again, so the wrap lost or reordered no word.
        for (int i = 0; i < c.lineCount; i++) read.append(' ').append(RecordReader.reverse(c.lines[i]));
        assertEquals(text, read.toString().trim());

        // A newline forces a break, and each line is reversed on its own.
        c.wrapText("one two\nthree", true, c.bodyFont, 0);
        assertArrayEquals(new String[] {"owt eno", "eerht"}, Arrays.copyOf(c.lines, c.lineCount));
        c.wrapText("one two\nthree", false, c.bodyFont, 0);
        assertArrayEquals(new String[] {"one two", "three"}, Arrays.copyOf(c.lines, c.lineCount));
        // Blank text still gives one line, left null.
        c.wrapText("  ", false, c.bodyFont, 0);
        assertEquals(1, c.lineCount);
        assertNull(c.lines[0]);

        c.language = 1;
        c.transliterate = true;
        c.offerQuestionUpdate = false;
        play();
        // The first null line parts the question from the answers, so the line after it is answer
        // 1, its text reversed and its number kept in front. With lines q1, q2, null, the answer
        // sits at index 3.
        assertEquals("1. siraP", c.lines[Arrays.asList(c.lines).indexOf(null) + 1]);
        Phone.endSession();
        Phone.toMenu();
        c.language = 0;
        c.transliterate = false;
    }
}
