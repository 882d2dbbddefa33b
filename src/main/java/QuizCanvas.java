/*
 * Runs a quiz game on a Java ME canvas. A background thread loads a configuration and a question
 * package through RecordReader, shows a menu, and plays sessions in which each question's answers
 * are shuffled and checked against the number key pressed. Each interactive method sets
 * screenState before calling refresh, and drawFrame picks what to draw from it. The blocking loops
 * clear lastKeyPressed, then poll it with reader.throttle between passes. Answered-question flags,
 * with the slot and question set numbers, persist in the "info" record store. A Pager created by
 * class name can fetch a new configuration or question package.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The key fields lastKeyPressed and lastKeyReleased, the key codes and screenWidth and
 * screenHeight are not declared here and come from TriviaCanvas. run and every method it reaches
 * hold the calling thread in loops until keys arrive.
 */
public class QuizCanvas extends TriviaCanvas implements Runnable {
	public RecordReader reader = new RecordReader();
	public Trivia midlet;
	/**
	 * Created by name in the constructor and left null if that fails. confirmAndStart, saveConfig
	 * and resetQuestions all call it.
	 */
	public Pager net;
	/**
	 * Image numbers read from the configuration. loadSlotImage turns a slot index into
	 * "/img<number>.png". Slot 0 is used at start-up, 1 for questions without their own image, 2
	 * for correct, 3 for wrong or out of lives, 4 for the summary, 5 for grades and 6 for the
	 * menu.
	 */
	public int [] imageSlots = new int [7];
	/**
	 * Indexed by fixed position: 0-3 menu items, 4-5 info pages, 6-7 default feedback, 8 out of
	 * lives, 9-11 summary words, 12-15 grades, 16-17 final notices, 18 key prompt, 19 question
	 * footer, 20-27 download prompts, 28-29 the two choices.
	 */
	public String [] labels;
	/**
	 * A language value of 1 selects right-to-left text, which is reversed before it is drawn.
	 */
	public int language, menuBackground, bodyColor, highlightColor,
		questionColor, accentColor;
	public Font menuFont, bodyFont, titleFont;
	/**
	 * Derived in loadConfig as the font height plus padding. They set both the line spacing and
	 * the scroll step.
	 */
	public int menuLineHeight, bodyLineHeight, titleLineHeight;
	public boolean showScore, showLives;
	/**
	 * Lives at the start of a session. A value of 0 or less means mistakes never end the session.
	 */
	public int maxMistakes;
	public boolean showTimer;
	/**
	 * Countdown ticks for each question. A value of 0 turns the countdown off.
	 */
	public int timeLimit;
	/**
	 * One entry per question in a round, each a 1-based chapter number. scorePerQuestion is
	 * indexed in parallel with it.
	 */
	public int [] questionRefs;
	public int [] scorePerQuestion;
	public boolean adaptive;
	/**
	 * Image numbers, one per level. levelIndex selects the entry.
	 */
	public int [] levelTable;
	public boolean showFeedback, showProgress, showSummary;
	public boolean useLevels = true;
	public int alignment = 0;
	/**
	 * Inclusive percentage ranges. runSession tests grade 15 first and grade 12 last, so the first
	 * matching range wins.
	 */
	public int grade12Min, grade12Max, grade13Min, grade13Max,
		grade14Min, grade14Max, grade15Min, grade15Max;
	/**
	 * Any non-zero value takes the first unanswered question of a chapter in order. 0 picks one at
	 * random.
	 */
	public int shuffleMode = 0;
	public String startText, nextText, correctText, wrongText;
	public boolean transliterate, offerOnlineCheck, offerQuestionUpdate, saveNewConfig;
	/**
	 * questionOffsets[c][k] is the byte offset of question k of chapter c within questionData.
	 * answered has the same shape.
	 */
	public int [][] questionOffsets;
	public byte [] questionData;
	public boolean [][] answered;
	/**
	 * Number of the image now held in image. -1 forces the next load.
	 */
	public int loadedImage = -1;
	/**
	 * Placeholders that runMenu overwrites with labels 0-3.
	 */
	public String [] menuItems = new String [] {
		"play", "info", "about", "exit"};
	public int menuIndex;
	public boolean rightToLeft;
	/**
	 * Fixed capacity of 30 wrapped lines. wrapText writes from a given index, so a question and
	 * its answers share it.
	 */
	public String [] lines = new String [30];
	public int lineCount;
	public int selectedOption = 0;
	/**
	 * Y position of the first line on a text page. It is negative once the page is scrolled down.
	 */
	public int scrollOffset;
	/**
	 * Offset of question text below topMargin. It is 0 or negative.
	 */
	public int textScroll;
	public boolean blinkOn;
	public int originIndex, timeLeft;
	/**
	 * Defaults that loadConfig replaces.
	 */
	public int topMargin = 40;
	public int bottomY = 180;
	public int levelIndex, score, lives;
	public Random random = new Random ();
	public boolean cursorVisible;
	/**
	 * Values: 1 menu, 2 text page, 3 question, 4 key prompt, 5 yes/no choice. Any other value
	 * draws only the background.
	 */
	public int screenState = 0;
	public Image image;
	/**
	 * Set when a chapter runs out of unanswered questions and its flags are cleared.
	 * resetQuestions reads it and clears it.
	 */
	public boolean allAnswered = false;
	/**
	 * Saved with the progress and passed to the Pager when it fetches data.
	 */
	public int slot = 1, questionSet = 1;

	/**
	 * Any failure to create "NNet" is only printed, so net stays null.
	 */
	public QuizCanvas (Trivia midlet) {
		this.midlet = midlet;
		try {
			net = (Pager) Class.forName (
				"NNet").newInstance ();
			net.setScreen (this);
		} catch (Exception e) {
			e.printStackTrace ();
		}
	}

	public void run () {
		// The splash counts as shown only if operator.png loads and is refreshed.
		boolean showSplash = false; try {
			image = Image.createImage ("/operator.png");
			refresh (); showSplash = true;
		} catch (Exception e) {}
		// The time is taken before loading, so loading counts toward the 3 seconds. If loading
		// takes 1200 ms, the loop sleeps in 500 ms steps until at least 3000 ms have passed.
		long start = System.currentTimeMillis ();
		// loadSlotImage replaces the splash image, but nothing refreshes here, so the splash can
		// stay on screen through the wait.
		loadConfig (); loadSlotImage (0);
		while (showSplash &&
(System.currentTimeMillis () - start) < 3000)
			try {Thread.sleep (500);} catch (Exception e) {}
		playSound (startText);
		// runMenu loops forever, so run ends only through the exit option.
		showPressKey (); runMenu ();
	}

	public void hideNotify () {
		stopSound ();
	}
	
	/**
	 * Reads config.non field by field in a fixed order, so adding, removing or moving a field
	 * shifts every later value. The first int is read and ignored. Each font is read as three ints
	 * passed to Font.getFont as face, style and size.
	 */
	private void loadConfig () {
		reader.open ("config.non");
		reader.readInt ();
		imageSlots [0] = reader.readInt ();
		imageSlots [1] = reader.readInt ();
		imageSlots [2] = reader.readInt ();
		imageSlots [3] = reader.readInt ();
		imageSlots [4] = reader.readInt ();
		imageSlots [5] = reader.readInt ();
		imageSlots [6] = reader.readInt ();
		labels = reader.readStringArray ();
		
		language = reader.readInt ();
		menuBackground = reader.readInt ();
		bodyColor = reader.readInt ();
		highlightColor = reader.readInt ();
		questionColor = reader.readInt ();
		accentColor = reader.readInt ();
		
		menuFont = Font.getFont (reader.readInt (),
			reader.readInt (), reader.readInt ());
		menuLineHeight = menuFont.getHeight () + 4;
		bodyFont = Font.getFont (reader.readInt (),
			reader.readInt (), reader.readInt ());
		bodyLineHeight = bodyFont.getHeight () + 2;
		titleFont = Font.getFont (reader.readInt (),
			reader.readInt (), reader.readInt ());
		titleLineHeight = titleFont.getHeight () + 2;

		showScore = reader.readBoolean ();
		showLives = reader.readBoolean ();
		maxMistakes = reader.readInt ();

		showTimer = reader.readBoolean ();
		timeLimit = reader.readInt ();
		questionRefs = reader.readIntArray ();
		scorePerQuestion = reader.readIntArray ();
		adaptive = reader.readBoolean ();
		levelTable = reader.readIntArray ();

		showFeedback = reader.readBoolean ();
		showProgress = reader.readBoolean ();
		topMargin = reader.readInt ();
		bottomY = reader.readInt ();

	// Keeps the bottom of the question band on screen.
	if (bottomY > screenHeight)
		bottomY = screenHeight;
	useLevels = reader.readBoolean ();
	grade12Min = reader.readInt ();
	grade12Max = reader.readInt ();

	grade13Min = reader.readInt ();
	grade13Max = reader.readInt ();
	grade14Min = reader.readInt ();
	grade14Max = reader.readInt ();

	grade15Min = reader.readInt ();
	grade15Max = reader.readInt ();

	alignment = reader.readInt ();
	shuffleMode = reader.readInt ();
	showSummary = reader.readBoolean ();
	startText = reader.readString ();
	nextText = reader.readString ();
	correctText = reader.readString ();
	wrongText = reader.readString ();

	transliterate = reader.readBoolean ();
	offerOnlineCheck = reader.readBoolean ();
	offerQuestionUpdate = reader.readBoolean ();
	saveNewConfig = reader.readBoolean ();

// The configuration is finished with before the question package is read, and loadQuestions goes
// on to load the saved progress.
reader.open (null); loadQuestions ();

}

/**
 * The package holds a chapter count, then for each chapter an offset count and that many offsets,
 * then a byte count followed by the question bytes. If the final read fails, questionData keeps
 * its new, unfilled array.
 */
public void loadQuestions () {
			reader.open ("questions.pkg");

int questionCount = reader.readInt ();
questionOffsets = new int [questionCount] [];
answered = new boolean [questionCount] [];
int count;

for (int i = 0; i < questionCount; i ++) {

	count = reader.readInt ();
	int [] pool = new int [count];
	for (int k = 0; k < count; k ++)
		pool [k] = reader.readInt ();

	questionOffsets [i] = pool;
	// Every flag starts false, and loadProgress then overwrites the flags from the saved record.
	answered [i] = new boolean [count];
}

try {
	questionData = new byte [reader.readInt ()];
	reader.input.readFully (questionData);
} catch (Exception e) {}

// Must follow the array setup, because loadProgress reads one boolean for each entry of answered.
reader.open (null); loadProgress ();

}

	/**
	 * Skips the load when the slot's image number is already cached. On failure image becomes null
	 * and drawFrame paints a black background instead.
	 */
	private void loadSlotImage (int slot) {
		try {
			if (loadedImage != imageSlots [slot]) {
			image = Image.createImage (
	"/img" + imageSlots [slot] + ".png");
			loadedImage = imageSlots [slot]; }
	} catch (Exception e) {
		System.out.println ("img:" + imageSlots [slot]);
		e.printStackTrace (); image = null;
		loadedImage = -1; }
	}

	/**
	 * Same caching as loadSlotImage, but keyed directly by image number.
	 */
	private void loadImage (int number) {
		try {
			if (loadedImage != number) {
		image = Image.createImage ("/img" + number + ".png");
			loadedImage = number; }
		} catch (Exception e) {
e.printStackTrace (); image = null; loadedImage = -1; }
	}
	
	public void runMenu () {
		// Copy menu labels
		menuItems [0] = labels [0];
		menuItems [1] = labels [1];
		menuItems [2] = labels [2];
		menuItems [3] = labels [3];
		// The menu and text pages read rightToLeft. The question screen checks language itself.
		rightToLeft = language == 1;
		// Initialize menu variables
		screenState = 1; menuIndex = 0; lastKeyReleased = 
		lastKeyPressed = 0; loadSlotImage (6); refresh (); while (true) {
			reader.throttle (0);
			// Check key and update option selection
			if (lastKeyPressed != 0) {
			// Navigate through the menu options
			if (lastKeyPressed == keyUp &&
			menuIndex > 0) menuIndex --;
			else if (lastKeyPressed == keyDown
				&& menuIndex < 3) menuIndex ++;
				else if (lastKeyPressed == keyFire || lastKeyPressed == keyLeftSoft
			|| lastKeyPressed == keyRightSoft) {
			// Process option selection
		switch (menuIndex) { case 0:
			stopSound (); runSession ();
			// After a session the menu image is restored; the offerOnlineCheck and offerQuestionUpdate
			// steps both run when both are set.
			loadSlotImage (6); if (offerOnlineCheck)
				confirmAndStart ();
				// After a session the online check runs first and the question update second.
				if (offerQuestionUpdate) 
				resetQuestions (); break;
				case 1:
				showPage (labels [4]); break;
				case 2: showPage (labels [5]);
					break; case 3: try {
					stopSound (); midlet.destroyApp (
						true);} catch (Exception e) {}
					// The chosen action may change screenState, so the menu state is restored
					// before the next refresh.
					break;} screenState = 1; } lastKeyReleased =
					lastKeyPressed = 0;
				refresh ();}
					reader.throttle (100);}
				}
		/**
		 * Centres a bordered box vertically. With screenHeight 208 and menuLineHeight 20, y = (208
		 * - 80) >> 1 = 64. The box spans from 61 to 147 and is screenWidth - 8 wide, leaving 4
		 * pixels at each side.
		 */
		public void drawMenu (Graphics graphics) {
		int y = (screenHeight - (menuItems.length *
		menuLineHeight)) >> 1;
		int w = screenWidth - 8;
		graphics.setColor (menuBackground);
		graphics.fillRect ((screenWidth - w) / 2,
		y - 3, w, (menuItems.length *
			menuLineHeight) + 6);
		graphics.setColor (bodyColor);
		graphics.drawRect ((screenWidth - w) / 2,
		y - 3, w,
			(menuItems.length * menuLineHeight) + 6);
		graphics.setFont (menuFont);
		for (int idx = 0; idx < menuItems.length; idx ++) {
			graphics.setColor (
			idx == menuIndex ? highlightColor :
			bodyColor);
			graphics.drawString (rightToLeft ?
				RecordReader.reverse (menuItems [idx]) :
			menuItems [idx], getWidth () / 2, y,
			Graphics.TOP | Graphics.HCENTER);
			y += menuLineHeight;}}
  /**
   * Returns the index of the next space or newline at or after offset, or -1 if none is left.
   */
  public int findBreak (String text, int offset) {
   for (; offset < text.length (); offset ++) {
	char character = text.charAt (offset);
	if ((character == ' ') || (character == '\n'))
	return offset;
	} return -1;
	}
	
	// Show a text page and wait for a key
public void showPage (String message) {
		// Wraps with the menu font, then blocks in scrollPage until a key other than Up or Down is
		// pressed.
		screenState = 2; lastKeyReleased = lastKeyPressed = 0;
		wrapText (message, rightToLeft, menuFont, 0);
		scrollPage ();
	}

/**
 * Shows the message and returns at once, so the text stays up while the following network call
 * runs. The key prompt is hidden.
 */
public void showPrompt (String message) {
		screenState = 2; lastKeyReleased =
		lastKeyPressed = 0;
		wrapText (message, rightToLeft, menuFont, 0);
		cursorVisible = false; refresh ();
}

// Show confirmation window
	public boolean confirm (String message) {
		// Down selects the second choice and Up the first. Any other key returns true only when
		// the first choice (labels[28]) is selected.
		screenState = 5; wrapText (message, rightToLeft,
		menuFont, 0); cursorVisible = false;
		selectedOption = lastKeyReleased =
		lastKeyPressed = 0; refresh ();
	while (true) {reader.throttle (0);
	if (lastKeyPressed != 0) {
	if (lastKeyPressed == keyDown)
	selectedOption = 1; else if (lastKeyPressed ==
	keyUp)
	selectedOption = 0; else return selectedOption == 0;
			lastKeyPressed = 0; refresh ();}
			reader.throttle (100);}
	}

	// Prompt message with the Press any key message. Return back to the previous state
	public void showNotice (String message) {
	// Like showPage, but the caller's screenState is put back afterwards.
	int oldState = screenState; screenState = 2;
	lastKeyReleased = lastKeyPressed = 0;
		wrapText (message, rightToLeft, menuFont, 0);
		scrollPage (); screenState = oldState;
	}

// Main text page
	public void scrollPage () {
		// Text that fits is centred vertically. Taller text starts at y 0.
		int y = (screenHeight - (lineCount *
			menuLineHeight)) >> 1;
			scrollOffset = y >= 0 ? y : 0;
			int blinkCount = 0;
cursorVisible = true; lastKeyReleased = lastKeyPressed =
0; refresh (); while (true) { reader.
throttle (0);
		// The key prompt and scroll arrows toggle every 5 passes of the loop.
		if ((++ blinkCount) == 5) {
		cursorVisible = !cursorVisible;
		blinkCount = 0; refresh ();
	}
if (lastKeyPressed != 0) {
	if (lastKeyPressed == keyDown) {
	// Down scrolls one line while the last line still reaches past the screen bottom. Up scrolls
	// back only until the offset returns to 0.
	if ((lineCount * menuLineHeight) +
	scrollOffset > screenHeight) scrollOffset -=
	menuLineHeight;
	} else if (lastKeyPressed == keyUp) {
	if (scrollOffset < 0) scrollOffset += menuLineHeight; }
	else break; lastKeyPressed = 0; } reader.throttle (100);
	}
	}

// Scrollable text page
public void drawScrollPage (Graphics graphics) {

if (lines == null) return;
graphics.setColor (accentColor);
graphics.setFont (menuFont);
for (int i = 0; i < lineCount; i ++)
	if (lines [i] != null)
graphics.drawString (lines [i], screenWidth / 2,
		scrollOffset + (menuLineHeight * i),
	Graphics.HCENTER | Graphics.TOP);
// Each arrow is 8 rows of horizontal lines. Row i spans centerX plus or minus i / 2, so the top
// arrow widens downward from y 0 and the bottom arrow widens upward from the last row.
graphics.setColor (highlightColor);
// Draw the scrolling arrows
if (!cursorVisible) return;
if (scrollOffset < 0) for (int i = 0; i < 8; i ++) {
// Right-aligned layouts put the arrows at the left edge. All others put them at the right edge.
int centerX = alignment == 2? 5: screenWidth - 5;
graphics.drawLine (centerX - (i / 2), i,
	centerX + (i / 2), i);
}
if ((lineCount * menuLineHeight) + scrollOffset > screenHeight)
	for (int i = 0; i < 8; i ++) {
	int centerX = alignment == 2? 5: screenWidth - 5;
	graphics.drawLine (centerX - (i / 2),
	screenHeight - 1 - i, centerX + (i / 2),
	screenHeight - 1 - i); }
	}

public void drawOptions (Graphics graphics) {
		if (lines == null) return;
	// The message is centred together with a blank line and the two choices, labels 28 and 29,
	// hence lineCount + 3 lines.
	int y = (screenHeight -
	((lineCount + 3) * menuLineHeight)) >> 1;
	graphics.setColor (bodyColor);
	graphics.setFont (menuFont);

	for (int i = 0; i < lineCount; i ++)
	if (lines [i] != null)
	graphics.drawString (lines [i], screenWidth / 2,
	y + (menuLineHeight * i), Graphics.HCENTER | Graphics.TOP);
	// Only the selected choice uses highlightColor.
	graphics.setColor (selectedOption == 0?
	highlightColor: bodyColor);
	graphics.drawString (rightToLeft?
	RecordReader.reverse (labels [28]): labels [28],
	screenWidth / 2, y + (menuLineHeight *
	(lineCount + 1)),
	Graphics.HCENTER | Graphics.TOP);
	graphics.setColor (selectedOption == 1?
	highlightColor: bodyColor);
	graphics.drawString (rightToLeft?
	RecordReader.reverse (labels [29]): labels [29],
	screenWidth / 2,
	y + (menuLineHeight * (lineCount + 2)),
	Graphics.HCENTER | Graphics.TOP);
	}

	// Text wrapping method for the questions and the menu pages
	public void wrapText (String text, boolean rightToLeft,
	Font font, int at) {
	if (rightToLeft) text = RecordReader.reverse (
	text); int canvasWidth = screenWidth - 8;
	text = text.trim (); int textLength =
	text.length (); // Count the words
	// One word slot per separator plus one, so "a b\nc" gives 3 slots: "a", "b" and "\nc".
	int lineBreaks = 1;
	for (int i = 0; i < textLength; i ++)
	if ((text.charAt (i) == ' ') || (text.charAt (i) ==
	'\n')) lineBreaks ++; String [] items = new String [lineBreaks];
	// Split the string
	int textIndex = 0, lineIndex = 0, breakAt;
	String prefix = ""; while (textIndex < textLength) {
	breakAt = findBreak (text, textIndex); if (breakAt == -1) {
	items [lineIndex ++] = prefix +
	text.substring (textIndex); break; }
	items [lineIndex ++] = prefix + text.substring
	(textIndex, breakAt); if (text.charAt (breakAt) == '\n')
	prefix = "\n"; else prefix = "";
	textIndex = breakAt + 1; }
	// New line
	String line;
	// Space width
	int spaceWidth = font.charWidth (
	' ');
	// Counting up the lines
	if (!rightToLeft) {
	// The loop runs to i == lineBreaks with no word left, so that pass always flushes the last
	// line.
	line = items [0]; for (int i = 1; i <= lineBreaks;
	i ++) {
	// Checking whether the current word will fit on the current line.
	if (i < lineBreaks &&
	(font.stringWidth (line) + spaceWidth +
	font.stringWidth (items [i])) <=
	canvasWidth && !items [i].startsWith ("\n"))
	line += (" " + items [i]);
	else { lines [at ++] = line; if (i == lineBreaks)
	break; line = items [i];
	if (line.startsWith ("\n")) line =
	line.substring (1); }}
		} else {
		// Right-to-left text: reversed, a newline marks the word before it, so the line that
		// starts with that word ends there.
			line = items [lineBreaks - 1];
			// Walks the reversed words from the end down to -1, building each line by prepending.
			// The pass at -1 flushes the last line.
			for (int i = lineBreaks - 2; i >= -1; i --) {
			if ((i >= 0) && (font.stringWidth (items [i]) +
			spaceWidth + font.stringWidth (line)) <=
			canvasWidth && !items [i + 1].startsWith ("\n")) line =
			(items [i].startsWith ("\n") ? items [i].substring (1) : items [i]) + " " + line;
		else { lines [at ++] = line; if (i ==
		-1) break; line = items [i]; if (line.startsWith ("\n"))
		line = line.substring (1);}}}
		lineCount = at;
	}
	
	// Main question and answer method
   public int askQuestion (String [] content) {
   lastKeyReleased = lastKeyPressed = 0;
   boolean refresh = false;
   wrapText (content [0], language == 1, bodyFont, 0);
// With transliteration, answers of plain ASCII get their number appended instead of prefixed.
   lines [lineCount ++] = null; boolean isLatin;
   for (int i = 1; i < content.length; i ++) {
	isLatin = false; if (transliterate) {
	// Check for non-Latin characters
	isLatin = true; String testString = content [i];
for (int j = 0; j < testString.length (); j ++) {
if (testString.charAt (j) > 127) { isLatin = false; break;}}}
	if (isLatin) wrapText (content [i] +
	" ." + i, language == 1, bodyFont, lineCount);
	else wrapText (i + ". " + content [i], language == 1, bodyFont, lineCount);
	}
	lastKeyReleased = lastKeyPressed = 0;
	textScroll = 0; int timer = 0; originIndex = 1;
	// timeLeft drops once every 10 passes, so a timeLimit of 30 lasts 300 passes.
	timeLeft = timeLimit; int timeDelay = 0; screenState = 3;
// Start with refreshing the page
   refresh = true;  while (true) {
	reader.throttle (0);
	if (lastKeyPressed != 0) {
	// Checking buttons
	if (lastKeyPressed == keyDown) {
	// keyDown scrolls down one body line while text still reaches past bottomY, and keyUp
	// scrolls back up to 0. originIndex follows them, staying between 1 and content.length.
	if (lineCount * bodyLineHeight + textScroll >
	bottomY - topMargin)
	textScroll -= bodyLineHeight;
	if (originIndex < content.length)
	originIndex ++;

	} else if (lastKeyPressed == keyUp) {
	if (textScroll < 0) textScroll += bodyLineHeight;
	if (originIndex > 1) originIndex --;

	} else if (lastKeyPressed == key1) return 1;
	else if (lastKeyPressed == key2) return 2;
	else if (lastKeyPressed == key3) { if (content.length > 3) return 3;}
	else if (lastKeyPressed == key4) { if (content.length > 4) return 4;}
	else if (lastKeyPressed == key5) { if (content.length > 5) return 5;}
	else if (lastKeyPressed == keyLeftSoft || lastKeyPressed == keyFire)
		return -2;
// Reset lastKeyPressed
	lastKeyPressed = 0; refresh = true; }
		// Blinking on every 5th pass drives the scroll arrows in drawQuestion.
		if ((++ timer) == 5) {
			blinkOn = !blinkOn; timer = 0;
			refresh = true;}
			if ((timeLimit > 0) && ((++ timeDelay) == 10)) {
			timeLeft --; timeDelay = 0;
		if (timeLeft == 0) return -1; refresh = true;}
			// Repaints at most once per pass, however many things changed.
			if (refresh) {
			refresh = false; refresh ();
		} reader.throttle (100);
	   } }

// Draw questions and answers
	public void drawQuestion (Graphics graphics) {
	graphics.setFont (bodyFont); graphics.setColor (questionColor);
	int y = topMargin + textScroll; if (lines == null) return;
	graphics.setClip (0, topMargin, screenWidth,
		bottomY - topMargin);
	// Draw the visible lines with the configured alignment
	for (int i = 0; i < lineCount; i ++) {
	if (lines [i] != null && (y > topMargin - bodyLineHeight &&
	y < bottomY))
	switch (alignment) { case 0:
	graphics.drawString (lines [i], getWidth () / 2,
	y, Graphics.HCENTER | Graphics.TOP); break; case 1:
	graphics.drawString (lines [i], 5, y, Graphics.LEFT | Graphics.TOP);
	break; case 2: graphics.drawString (lines [i], getWidth () - 5, y,
	Graphics.RIGHT | Graphics.TOP); }
	y += bodyLineHeight ; } graphics.setClip (0, 0, screenWidth, screenHeight);
	graphics.setFont (menuFont); graphics.setColor (bodyColor);
	// Show the number of lives, the remaining time and the score (if enabled)
	int w = 8;
	// Lives are squares drawn from the right edge. With 3 lives their left edges are at
	// screenWidth - 10, - 20 and - 30.
	if (showLives) for (int i = 1; i <= lives; i ++)
	graphics.fillRect (screenWidth - ((w + 2) * i), 0, w, w);
	if (showTimer) graphics.drawString ("" + timeLeft, 2,
	0, Graphics.LEFT | Graphics.TOP);
	if (showScore) graphics.drawString ("" + score,
	screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
	// Displaying the scrolling arrows
	if (blinkOn) {
	if (textScroll < 0) for (int i = 0; i < 8; i ++) {
	int centerX = alignment == 2? 5: screenWidth - 5;
	graphics.drawLine (centerX - (i / 2), topMargin + i,
	centerX + (i / 2), topMargin + i);}
	if (lineCount * bodyLineHeight + textScroll > bottomY - topMargin)
	for (int i = 0; i < 8; i ++) {
	int centerX = alignment == 2? 5: screenWidth - 5;
	graphics.drawLine (centerX - (i / 2), bottomY - i,
	centerX + (i / 2), bottomY - i); }}
	graphics.setColor (highlightColor);
	// Show message on the leftmost side
	graphics.drawString (language == 1?
	RecordReader.reverse (labels [19]): labels [19], 5,
	screenHeight - menuLineHeight, Graphics.LEFT | Graphics.TOP); }

	// Run a quiz session
	public void runSession () {
	score = levelIndex = 0; lives = maxMistakes;
	try {
		boolean lastRound;
	do {
	// Play rounds of the configured questions until the session ends
	int correctCount = 0; lastRound = false;
	for (int j = 0; j < questionRefs.length; j ++) {
	// Get the next question
	int chapter = questionRefs [j] - 1;
	if (chapter >= questionOffsets.length)
		chapter = questionOffsets.length - 1;
	int offset = 0, index;
	// Take the first unanswered question
	if (shuffleMode != 0) {
	// Takes the first unanswered question. When every question is answered, the flags are cleared
	// and question 0 is used.
	index = -1; for (int i = 0; i < answered [chapter].length; i ++)
		if (!answered [chapter] [i]) { index = i; break; }
	if (index == -1) { // Reset the answered array
	for (int i = 0; i < answered [chapter].length; i ++)
		answered [chapter] [i] = false; index = 0;
	allAnswered = true; }
	offset = questionOffsets [chapter] [index];
	answered [chapter] [index] = true;
	} else { // Random pick
	index = Math.abs (
		random.nextInt ()) % questionOffsets[chapter].length;
	// If the random pick was already answered, the first unanswered question is taken instead. If
	// none is left, all flags are cleared and the random pick stands.
	if (answered [chapter] [index]) {
	// Question already answered, find an unanswered one
	for (int i = 0; i < answered [chapter].length; i ++)
	if (!answered [chapter] [i]) { index = i;
	break; }
	// All questions answered, reset array
	if (answered [chapter] [index]) { for (int i = 0; i <
	answered [chapter].length; i ++) answered [chapter] [i] = false; allAnswered = true; }}
	offset = questionOffsets [chapter] [index];
	answered [chapter] [index] = true; }
	// Parse the question's data
	DataInputStream stream =
	new DataInputStream (new ByteArrayInputStream (
	questionData, offset, questionData.length - offset));
	String question = RecordReader.decodeUTF (stream);
	int imageRef = stream.readInt ();
	// The record at offset holds the question text, an image number, the answer count, that
	// many answer texts, the 1-based number of the correct answer, then the correct and wrong
	// feedback texts.
	int optionCount = stream.readInt (),
	correctOption = 0; int correctNumber; String[] options = new
String [1 + optionCount]; options [0] = question; 
 String [] answers = new String [optionCount];
for (int order = 0; order < answers.length; order ++) {
answers [order] = RecordReader.decodeUTF (stream); }
correctNumber = stream.readInt ();

// Display the options randomly
	int randomIdx;
// Each answer goes to a random display slot from 1 to optionCount, probing forward and wrapping to
// 1 when the slot is taken. correctOption becomes the displayed number of answer correctNumber:
// with three answers and correctNumber = 2 placed in slot 3, key 3 is the correct reply.
for (int l = 0; l < answers.length; l ++) {
	// Find a free option slot
	randomIdx = Math.abs (
	random.nextInt ()) % optionCount + 1;
	// Probing forward from a random slot, with wrap-around, always finds a free slot because the
	// array has exactly optionCount answer slots.
	while (options [randomIdx] != null) {
	randomIdx ++; if (randomIdx == options.length) randomIdx
		= 1; }
		options [randomIdx] = answers [l];
	// Replace the index of the correct answer with the shuffled options index
	if (l + 1 == correctNumber) correctOption = randomIdx; }
	String correctMessage = RecordReader.decodeUTF (stream), wrongMessage = RecordReader.decodeUTF (stream);
	stream.close();
	// Load in the question's image
	if (imageRef >= 0) loadImage (imageRef);
	else if (adaptive & useLevels)
	loadImage (levelTable [levelIndex]);
	else loadSlotImage (1);
	stopSound (); playSound (nextText);
	// Ask question & get feedback
	int choice = askQuestion (options);
	stopSound ();
	// A timeout returns -1, which never matches, so it counts as wrong. -2 from the left soft or
	// fire key ends the session without costing a life.
	boolean isCorrect = choice == correctOption;
	if (isCorrect) {
	playSound (correctText); correctCount ++;
	score += scorePerQuestion [j];
	if (showFeedback) {
	loadSlotImage (2); showNotice (correctMessage.length()
	> 0? correctMessage: labels [6]);}} else {
playSound (wrongText);
// Quitting ends the whole session before any feedback or loss of a life.
if (choice == -2) { lastRound = true; break; }
if (showFeedback) {
	loadSlotImage (3);
	showNotice (wrongMessage.length () > 0?
	wrongMessage: labels [7]);}
	// Unlimited mistakes when no lives are set
	if (lives <= 0) continue;
	lives --;
	if (lives == 0) {
	loadSlotImage (3);
	// Losing the last life ends the round and the session.
	showNotice (labels [8]); lastRound = true; break; }
	} } 
	// Show session summary
	loadSlotImage (4);
	if (showSummary) {
	String correctCountString = "" + correctCount,
	questionCountString = "" + questionRefs.length,
	scoreString = "" + score;
	if (transliterate) {
	correctCountString =
	RecordReader.reverse (correctCountString);
	questionCountString =
	RecordReader.reverse (questionCountString);
	scoreString =
	RecordReader.reverse (scoreString); }
	showNotice (labels [9] + " " + correctCountString +
	" " + labels [10] + " " + questionCountString +
	"\n" + labels [11] + " " + scoreString); }
	// Grades
	if (showProgress || adaptive) {
	loadSlotImage (5);
	// Integer percentage, so 7 correct out of 10 gives 70.
	int percentage = correctCount * 100 / questionRefs.length;
	// Check grade
	if (percentage >= grade15Min && percentage <= grade15Max)
	{
	showNotice (labels [15]);
	if (levelIndex > 0) levelIndex --; else lastRound = true;
	}
else if (percentage >= grade14Min && percentage <= grade14Max) showNotice (labels [14]);
else if (percentage >= grade13Min && percentage <= grade13Max) showNotice (labels [13]);
else if (percentage >= grade12Min && percentage <= grade12Max) { showNotice (labels [12]);
if (levelIndex < levelTable.length - 1) levelIndex ++; // Cap at the last level
if (levelIndex == levelTable.length - 1) lastRound = true;
}}
	// Without adaptive mode the session ends here and the final notices are skipped.
	if (!adaptive) return;
	// Shows the next round's level image behind a key prompt.
	loadImage (levelTable [levelIndex]);
	showPressKey ();
	} while (!lastRound);
	// Check completion status
	if (levelIndex == 0)
	showNotice (labels [16]);
else showNotice (labels [17]);

	} catch (Exception e) { showNotice (e.getMessage ()); }

	} public void showPressKey () {
	// State 4 draws only the background and the blinking prompt.
	int oldState = screenState; screenState = 4; lastKeyReleased =
	lastKeyPressed = 0; pressAnyKey (); screenState = oldState;
}

/**
 * Blocks until any key is pressed, toggling the prompt every 5 passes.
 */
public void pressAnyKey () {
	cursorVisible = true;
	 int blinkCount = 0; lastKeyReleased = lastKeyPressed = 0;
refresh ();  while (lastKeyPressed == 0) { reader.
throttle (0); if ((++ blinkCount)
== 5) {
cursorVisible = !cursorVisible; blinkCount = 0; refresh ();
	}
reader.throttle (100);}
}

	/**
	 * Drawn only in the visible half of the blink.
	 */
	public void drawPressPrompt (Graphics graphics) {
	if (cursorVisible) { graphics.setFont (menuFont);
	graphics.setColor (highlightColor);
	graphics.drawString (language == 1?
	RecordReader.reverse (labels [18]): labels [18],
	screenWidth / 2, screenHeight - menuLineHeight,
	Graphics.HCENTER | Graphics.TOP);
	} }

	public void drawFrame (Graphics graphics) {
// Draw background
	if (image != null)
	graphics.drawImage (image, 0, 0,
	Graphics.TOP | Graphics.LEFT);
else {
	// Without an image the screen is cleared to black, and 16777215 (white) is then the starting
	// colour for the state's drawing.
	graphics.setColor (0);
	graphics.fillRect (0, 0,
	screenWidth, screenHeight);}
graphics.setColor (16777215);
// Page
	switch (screenState) {
	case 1:
drawMenu (graphics);
break;
	case 2: drawScrollPage (graphics);
	drawPressPrompt (graphics);
	break;
	case 3:
	drawQuestion (graphics);
	break;
	case 4:
	drawPressPrompt (graphics);
	break;
case 5:
drawOptions (graphics);
break; } }

	/**
	 * Asks with labels[27], shows labels[20] while net.getIndex(10) runs, then makes this canvas
	 * current again. A result of 0 gives labels[21] and, if saveNewConfig is set, saves the new
	 * configuration. loadConfig runs only from run, so the saved file takes effect on the next
	 * start.
	 */
	public void confirmAndStart () {
	if (!confirm (labels [27])) return;
	showPrompt (labels [20]);
	int code = net.getIndex (10);
	Display .getDisplay (midlet). setCurrent (this);
	if (code == 0) { if (saveNewConfig)
	saveConfig (); showPage (labels [21]);
	} else showPage (labels [22]);

	}

	public void saveConfig () {
	// The record is written only when the Pager returns bytes for the current slot.
	byte [] configBytes = net.getConfigBytes (slot);
	if (configBytes != null) reader.saveRecord
("config.non", configBytes);
	}

	public void resetQuestions () {
	// Progress is saved before anything else.
	saveProgress ();
	for (int i = 0; i < answered.length; i ++) {
	boolean chapterAnswered = true; for (int j = 0; j < answered [i].length; j ++)
	chapterAnswered &= answered [i] [j];
	if (chapterAnswered) {
	allAnswered = true; break; }
	}
	// Continues only when some chapter is done or a session has already wrapped one. The flag is
	// cleared either way.
	if (!allAnswered) return; allAnswered = false;

	if (!confirm (labels [26])) return;
	showPrompt (labels [23]);
	byte [] questionBytes = net.getQuestionBytes (questionSet);
	boolean updated = questionBytes != null;
	if (questionBytes != null) {
	reader.saveRecord ("questions.pkg", questionBytes);
// Clear records
	try { RecordStore.deleteRecordStore ("info"); } catch
(Exception e) {}}
	// Reloads even when nothing was downloaded, then also fetches the configuration for the
	// current slot.
	loadQuestions (); saveConfig ();
	if (updated) showPage (labels [24]);
	else showPage (labels [25]);
	}

	/**
	 * Record 1 holds slot, questionSet, then one boolean per question, row by row. Any failure,
	 * such as a missing store or a record shorter than the current package, saves the current
	 * state instead. Values read before the failure are kept.
	 */
	public void loadProgress () {

try { RecordStore store = RecordStore.openRecordStore ("info", false);
DataInputStream stream; try {
stream = new DataInputStream (new ByteArrayInputStream (store.getRecord (1)));
} finally { store.closeRecordStore (); }
slot = stream.readInt ();
questionSet = stream.readInt ();
for (int i = 0; i < answered.length; i ++)
for (int j = 0; j < answered [i].length; j ++)
answered [i] [j] = stream.readBoolean ();
stream.close (); } catch (Exception e) { saveProgress ();
	}
}

	/**
	 * Writes the same layout that loadProgress reads. Errors are ignored.
	 */
	public void saveProgress () {
		try {
	ByteArrayOutputStream output = new ByteArrayOutputStream ();
	DataOutputStream stream = new DataOutputStream (
	output); stream.writeInt (slot);
	stream.writeInt (questionSet);
	for (int i = 0; i < answered.length; i ++)
	for (int j = 0; j < answered [i].length;
	j ++) { stream.writeBoolean (answered [i] [j]); }
	stream.close ();
	byte [] progressInfo = output.toByteArray (); try {
	// Deleting and recreating the store means the single addRecord becomes record 1, which is the
	// only record loadProgress reads.
	RecordStore.deleteRecordStore ("info");} catch (Exception
	e) {}
	RecordStore store = RecordStore.
	openRecordStore ("info", true); store.addRecord (
	progressInfo, 0, progressInfo.length);

	store.closeRecordStore();
	} catch (Exception e) {}

	}

  }
