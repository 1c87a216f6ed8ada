import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** Jobs 2, 10, 12 and 13: the main menu's carousel, sound, help and about. */
public class MenuTest {
    private static String text(int line) {
        return ((String[]) Emulator.get("GameScreen", "texts"))[line];
    }

    @Test
    public void carouselSlidesBothWaysAndWraps() {
        Emulator.menu();
        String[] items = (String[]) Emulator.get(Emulator.game, "mainMenu");
        assertArrayEquals(new String[]{text(8), text(9), text(10), text(0), text(11), text(12), text(13), text(6)}, items);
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

    @Test
    public void soundItemStopsAndRestartsTheMusic() {
        Emulator.menu();
        Object sound = Emulator.get("GameScreen", "sound");
        Player music = ((Player[]) Emulator.get(sound, "players"))[0];
        assertEquals(Player.STARTED, music.getState());
        Emulator.choose(3);
        assertFalse((Boolean) Emulator.get(sound, "enabled"));
        assertEquals(text(1), ((String[]) Emulator.get(Emulator.game, "mainMenu"))[3]);
        assertNotEquals(Player.STARTED, music.getState());
        Emulator.press(53);
        assertTrue((Boolean) Emulator.get(sound, "enabled"));
        assertEquals(text(0), ((String[]) Emulator.get(Emulator.game, "mainMenu"))[3]);
        assertEquals(Player.STARTED, music.getState());
    }

    @Test
    public void helpTurnsItsEightPages() {
        Emulator.menu();
        Emulator.choose(4);
        Emulator.waitFor("help", () -> Emulator.screen() == 41 && Emulator.ready());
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
        Emulator.choose(5);
        Emulator.waitFor("about", () -> Emulator.screen() == 42 && Emulator.ready());
        String[] page = (String[]) Emulator.get(Emulator.game, "pageText");
        assertEquals(text(37), page[2]);
        assertEquals(text(40), page[4]);
        Emulator.go(-7, 12);
    }
}
