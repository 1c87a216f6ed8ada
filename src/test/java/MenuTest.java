/*
 * Checks the main menu in the running emulator: the carousel's items and wrap-around, the sound
 * item that stops and restarts the music, the help pages and the about page. Each test reaches the
 * menu through Emulator.menu, and each test that opens a screen returns to screen 12 before it
 * ends.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** Jobs 2, 10, 12 and 13: the main menu's carousel, sound, help and about. */
public class MenuTest {
    @Test
    public void carouselSlidesBothWaysAndWraps() {
        Emulator.menu();
        String[] items = (String[]) Emulator.get(Emulator.game, "mainMenu");
        // Item i of the menu must be line lines[i] of allText.txt, so this pins both the order and
        // the count of eight items.
        int[] lines = {8, 9, 10, 0, 11, 12, 13, 6};
        for (int i = 0; i < lines.length; i++) {
            assertEquals(Emulator.text(lines[i]), items[i]);
        }
        assertEquals(lines.length, items.length);
        // Slides left with 4 until item 0. One more left slide must wrap to the last item, 7, and
        // two right slides with 6 pass back through 0 to 1.
        while ((Byte) Emulator.get(Emulator.game, "menuIndex") != 0) {
            Emulator.slide(52);
        }
        Emulator.slide(52);
        assertEquals((byte) 7, Emulator.get(Emulator.game, "menuIndex"));
        Emulator.slide(54);
        assertEquals((byte) 0, Emulator.get(Emulator.game, "menuIndex"));
        Emulator.slide(54);
        assertEquals((byte) 1, Emulator.get(Emulator.game, "menuIndex"));
    }

    /** The curtain opens on the menu even when loading ends before the game's timer sees it start. */
    @Test
    public void menuOpensWhenLoadingOutrunsTheCurtain() {
        Emulator.menu();
        Emulator.open(4, 41);
        Emulator.press(-7);
        Emulator.waitFor("the closing curtain", () -> (Integer) Emulator.get(Emulator.game, "transitionPhase") == 17);
        // sleepMillis is queued with callSerially, so it holds the display's event thread for
        // three seconds while the curtain is closing. This lets loading end before the game's
        // timer sees the curtain start, and the menu must still appear.
        Emulator.display().getDisplay().callSerially(() -> Emulator.call("GameScreen", "sleepMillis", 3000));
        Emulator.waitFor("screen 12", () -> Emulator.screen() == 12 && Emulator.ready());
    }

    @Test
    public void soundItemStopsAndRestartsTheMusic() {
        Emulator.menu();
        Object sound = Emulator.get("GameScreen", "sound");
        // SoundPlayer makes a track's Player once and keeps it, so this Player object can be
        // watched across both toggles.
        Player music = ((Player[]) Emulator.get(sound, "players"))[0];
        assertEquals(Player.STARTED, music.getState());
        Emulator.choose(3);
        assertFalse((Boolean) Emulator.get(sound, "enabled"));
        assertEquals(Emulator.text(1), ((String[]) Emulator.get(Emulator.game, "mainMenu"))[3]);
        assertNotEquals(Player.STARTED, music.getState());
        Emulator.press(53);
        assertTrue((Boolean) Emulator.get(sound, "enabled"));
        assertEquals(Emulator.text(0), ((String[]) Emulator.get(Emulator.game, "mainMenu"))[3]);
        assertEquals(Player.STARTED, music.getState());
    }

    @Test
    public void helpTurnsItsEightPages() {
        Emulator.menu();
        Emulator.open(4, 41);
        // After eight presses of 6 the page is 7, the last of eight, so paging forward stops at
        // the end instead of wrapping as the menu does.
        for (int i = 0; i < 8; i++) {
            Emulator.press(54);
        }
        assertEquals(7, Emulator.get("GameScreen", "helpPage"));
        Emulator.press(52);
        assertEquals(6, Emulator.get("GameScreen", "helpPage"));
        Emulator.go(-7, 12);
    }

    @Test
    public void aboutShowsItsText() {
        Emulator.menu();
        Emulator.open(5, 42);
        String[] page = (String[]) Emulator.get(Emulator.game, "pageText");
        assertEquals(Emulator.text(37), page[2]);
        assertEquals(Emulator.text(40), page[4]);
        Emulator.go(-7, 12);
    }
}
