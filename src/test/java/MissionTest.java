import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 3 and 15: the mission story, select and briefing, a won mission's unlock, saved, and the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the ending's test unlocks every mission, so it comes last
public class MissionTest {
    private static int unlocked() {
        return (Integer) Emulator.get("GameScreen", "unlockedLevels");
    }

    /** From the menu through the story to the mission select. */
    private static void missionSelect() {
        Emulator.menu();
        Emulator.open(0, 60);
        Emulator.go(53, 72);
    }

    /** Opens the briefing of the selected mission, then starts it and waits for the countdown's end. */
    private static void play() {
        Emulator.press(53);
        assertTrue((Boolean) Emulator.get(Emulator.game, "menuOpen"));
        Emulator.waitFor("the briefing", () -> (Integer) Emulator.get("GameScreen", "fadeStep") == 7);
        Emulator.go(53, 90);
        Emulator.countdown();
    }

    @Test
    public void firstMissionWonUnlocksTheNextAndIsSaved() {
        Emulator.menu();
        Emulator.open(0, 60);
        assertEquals(5, Emulator.get("GameScreen", "pageCount"));
        Emulator.press(-6);
        assertEquals(4, Emulator.get("GameScreen", "pageCount"));
        Emulator.go(53, 72);
        assertEquals(2, unlocked());
        Emulator.press(56);
        Emulator.press(56);
        Emulator.press(53);
        assertEquals((byte) 2, Emulator.get(Emulator.game, "level"));
        assertFalse("a locked mission opens no briefing", (Boolean) Emulator.get(Emulator.game, "menuOpen"));
        Emulator.press(50);
        play();
        Emulator.set("GameScreen", "timeLeft", 1);
        Emulator.waitFor("the mission select", () -> Emulator.screen() == 72 && Emulator.ready());
        assertEquals(3, unlocked());
        assertEquals((byte) 2, Emulator.get(Emulator.game, "level"));
        Object restarted = Emulator.create("Progress");
        assertEquals(3, Emulator.get(restarted, "unlockedLevels"));
    }

    @Test
    public void lastMissionWonShowsTheEnding() {
        missionSelect();
        Emulator.set("GameScreen", "unlockedLevels", 9);
        Emulator.set(Emulator.game, "level", (byte) 8);
        play();
        Emulator.call(Emulator.game, "addScore", 900);
        Emulator.waitFor("the ending", () -> Emulator.screen() == 60 && Emulator.ready());
        assertTrue((Boolean) Emulator.get("GameScreen", "missionWon"));
        assertEquals(2, ((String[]) Emulator.get(Emulator.game, "pageText")).length);
        Emulator.go(53, 72);
    }
}
