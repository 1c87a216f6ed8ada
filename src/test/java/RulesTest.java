/*
 * Tests the game's rules directly, calling its classes through Emulator's reflection inside the
 * running emulator: Progress loading and saving its record store, PngBuilder's sprite frames and
 * transforms, GameScreen.addScore's digits and mission check, and readLines' decoding. The @Before
 * method only makes sure the emulator is up, since these tests need the MIDlet's class loader and
 * not a particular screen. Several tests set GameScreen's fields by hand before calling into it.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.classloader.MIDletClassLoader;

/** The rules the jobs rest on: Progress, PngBuilder, GameScreen's scoring and mission rules, readLines. */
public class RulesTest {
    /**
     * Builds a table in the shape Progress keeps. Row 0 stays null, row 1 is {score, name}, and
     * rows 2 to 6 are {name + i, score}, so a read-back shows which save's table was kept. For
     * example, "Bob" and "200" give row 6 {"Bob6", "200"}.
     */
    private static String[][] table(String name, String score) {
        String[][] table = new String[7][];
        table[1] = new String[]{score, name};
        for (int i = 2; i < 7; i++) {
            table[i] = new String[]{name + i, score};
        }
        return table;
    }

    @Before
    public void start() {
        Emulator.start();
    }

    @Test
    public void progressWritesDefaultsIntoANewStore() throws Exception {
        // With the store Rat deleted, a new Progress finds nothing and writes its defaults: scores
        // {0, 0}, nothing to submit, two missions unlocked, and a table of zeros and dashes.
        RecordStore.deleteRecordStore("Rat");
        Object progress = Emulator.create("Progress");
        assertArrayEquals(new int[]{0, 0}, (int[]) Emulator.get(progress, "scores"));
        assertEquals(0, Emulator.get(progress, "pointsToSubmit"));
        assertEquals(2, Emulator.get(progress, "unlockedLevels"));
        String[][] table = (String[][]) Emulator.get(progress, "table");
        assertArrayEquals(new String[]{"0", "0"}, table[1]);
        assertArrayEquals(new String[]{"-", "0"}, table[6]);
        RecordStore store = RecordStore.openRecordStore("Rat", false);
        // The defaults are written when Progress is constructed, not at the first save, and they
        // take up one record.
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }

    @Test
    public void progressSavesAreReadBackAndTheBestOnlyRises() {
        // Progress reads the store when it is constructed, so each new Progress shows what the
        // game would load after a restart.
        Object progress = Emulator.create("Progress");
        Emulator.set(progress, "pointsToSubmit", 40);
        // save takes the score, the missions unlocked and the table. After 500 and then 200,
        // scores reads back {500, 200}: the first entry keeps the best and the second the latest.
        // Unlocked missions and the table follow the last save, and pointsToSubmit 40 is kept.
        Emulator.call(progress, "save", 500, 4, table("Ann", "500"));
        Emulator.call(progress, "save", 200, 5, table("Bob", "200"));
        Object read = Emulator.create("Progress");
        assertArrayEquals(new int[]{500, 200}, (int[]) Emulator.get(read, "scores"));
        assertEquals(40, Emulator.get(read, "pointsToSubmit"));
        assertEquals(5, Emulator.get(read, "unlockedLevels"));
        String[][] table = (String[][]) Emulator.get(read, "table");
        assertArrayEquals(new String[]{"200", "Bob"}, table[1]);
        assertArrayEquals(new String[]{"Bob6", "200"}, table[6]);
    }

    @Test
    public void progressSaveOfAShortTableLeavesTheRecord() {
        Object progress = Emulator.create("Progress");
        // The read taken after this save is the baseline, because earlier tests may have left a
        // higher best score in the shared store.
        Emulator.call(progress, "save", 300, 3, table("Ann", "300"));
        Object saved = Emulator.create("Progress");
        // A table of two rows is shorter than the shape save writes, and the record stays as it
        // was: the next read matches the baseline, with a latest score of 300 and 3 missions
        // unlocked.
        Emulator.call(progress, "save", 900, 6, new String[2][2]);
        Object read = Emulator.create("Progress");
        assertArrayEquals((int[]) Emulator.get(saved, "scores"), (int[]) Emulator.get(read, "scores"));
        assertEquals(300, ((int[]) Emulator.get(read, "scores"))[1]);
        assertEquals(3, Emulator.get(read, "unlockedLevels"));
    }

    /** Two 3x2 frames; frame 1 holds palette indices 1 and 2, index 0 being transparent. */
    private static Image sprite(int transform) {
        // Row 0 of frame 1 holds indices 1, 2, 2 and row 1 holds 2, 1, 1. The plain image returns
        // them as red, blue, blue, blue, red, red.
        byte[] pixels = {0, 0, 0, 0, 0, 0, 1, 2, 2, 2, 1, 1};
        byte[] palette = {0, 0, 0, (byte) 255, 0, 0, 0, 0, (byte) 255};
        return (Image) Emulator.call("PngBuilder", "createSpriteImage", 3, 2, 3, pixels, palette, 0, transform, 1, 0);
    }

    private static int[] rgb(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        // A scanlength equal to the width packs the pixels row after row with no gaps, so pixel
        // (x, y) is at y * width + x.
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    @Test
    public void spriteFramesKeepTheirSizeOddTransformsSwapItAndFourMirrors() {
        Image plain = sprite(0);
        assertEquals(3, plain.getWidth());
        assertEquals(2, plain.getHeight());
        int red = 0xffff0000;
        int blue = 0xff0000ff;
        assertArrayEquals(new int[]{red, blue, blue, blue, red, red}, rgb(plain));
        // Transform 1 swaps the frame's size to 2 wide and 3 high.
        Image turned = sprite(1);
        assertEquals(2, turned.getWidth());
        assertEquals(3, turned.getHeight());
        // Transform 4 mirrors each row: 1, 2, 2 and 2, 1, 1 become 2, 2, 1 and 1, 1, 2, which read
        // as blue, blue, red, red, red, blue.
        assertArrayEquals(new int[]{blue, blue, red, red, red, blue}, rgb(sprite(4)));
    }

    @Test
    public void addScoreSetsItsDigitsAndCapsThemAt99999() {
        // score and the digit array are reset first, because other tests running in the same
        // emulator leave them changed.
        Emulator.set("GameScreen", "gameMode", 1);
        Emulator.set("GameScreen", "score", 0);
        Emulator.set(Emulator.game, "scoreDigits", new byte[5]);
        Emulator.call(Emulator.game, "addScore", 12340);
        // 12340 is stored lowest digit first as {0, 4, 3, 2, 1}. After adding 90000, score keeps
        // the whole 102340, while the five digits, which cannot hold it, are all capped at 9.
        assertArrayEquals(new byte[]{0, 4, 3, 2, 1}, (byte[]) Emulator.get(Emulator.game, "scoreDigits"));
        Emulator.call(Emulator.game, "addScore", 90000);
        assertEquals(102340, Emulator.get("GameScreen", "score"));
        assertArrayEquals(new byte[]{9, 9, 9, 9, 9}, (byte[]) Emulator.get(Emulator.game, "scoreDigits"));
    }

    @Test
    public void missionIsWonOnlyWhenBothTargetsAreMet() {
        Emulator.set("GameScreen", "gameMode", 0);
        // With targets of 400 points and 5 eaten, 450 points with 4 eaten does not clear the
        // stage. Once eatCount is 5, adding 0 does clear it and wins the mission, so each addScore
        // call checks both targets again.
        Emulator.set(Emulator.game, "level", (byte) 3);
        Emulator.set(Emulator.game, "scoreDigits", new byte[5]);
        Emulator.set("GameScreen", "score", 0);
        Emulator.set("GameScreen", "scoreTarget", 400);
        Emulator.set("GameScreen", "eatTarget", 5);
        Emulator.set("GameScreen", "eatCount", 4);
        Emulator.set("GameScreen", "stageCleared", false);
        Emulator.call(Emulator.game, "addScore", 450);
        assertFalse((Boolean) Emulator.get("GameScreen", "stageCleared"));
        Emulator.set("GameScreen", "eatCount", 5);
        Emulator.call(Emulator.game, "addScore", 0);
        assertTrue((Boolean) Emulator.get("GameScreen", "stageCleared"));
        assertTrue((Boolean) Emulator.get("GameScreen", "missionWon"));
    }

    @Test
    public void readLinesDecodesEscapesAndDropsCarriageReturns() throws Exception {
        // Writes a file in ISO-8859-1 with backslash-u escapes and CRLF endings to a temp folder.
        // The folder is added to the MIDlet's class loader, so readLines can open the file as the
        // resource /lines.txt. The escapes must become é and A, the carriage returns must go, and
        // the last line, which has no line end, must be kept.
        File folder = Files.createTempDirectory("lines").toFile();
        Files.write(new File(folder, "lines.txt").toPath(),
                "caf\\u00e9\r\n\\u0041B\r\nlast".getBytes(StandardCharsets.ISO_8859_1));
        ((MIDletClassLoader) Emulator.midlet.getClass().getClassLoader()).addURL(folder.toURI().toURL());
        String[] lines = (String[]) Emulator.call("GameScreen", "readLines", "/lines.txt");
        assertArrayEquals(new String[]{"caf\u00e9", "AB", "last"}, lines);
        // Reading another file must leave texts, the game's 53 lines from allText.txt, as it was.
        assertEquals(53, ((String[]) Emulator.get("GameScreen", "texts")).length);
    }
}
