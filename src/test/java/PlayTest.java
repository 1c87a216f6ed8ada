/*
 * Tests survival play on screen 90: a jump on a jelly and the rolling score digits, the pause
 * menu's vibration and sound toggles, and the pause when another Displayable is shown. The @Before
 * method enters play only when the game is not already on screen 90, so the tests can share one
 * run of play. Each pause test resumes play before it ends.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

/** Jobs 5, 6 and 11: play itself, the pause menu and vibration. */
public class PlayTest {
    private static String[] pauseMenu() {
        return (String[]) Emulator.get(Emulator.game, "pauseMenu");
    }

    /** Survival play, past the countdown. */
    @Before
    public void play() {
        // The midlet check comes first because screen() reads the game object, which is null until
        // the emulator has started.
        if (Emulator.midlet == null || Emulator.screen() != 90) {
            Emulator.menu();
            Emulator.open(1, 60);
            Emulator.go(53, 90);
        }
        // The countdown wait runs even when play was already on, so no test sends keys before tick
        // reaches stageTime.
        Emulator.countdown();
    }

    @Test
    public void jumpOnAJellyScoresAndTheHudDigitsRoll() {
        Emulator.jump();
        assertTrue((Boolean) Emulator.get("GameScreen", "airBorne"));
        int score = (Integer) Emulator.get("GameScreen", "score");
        // One jump on a jelly scores 12. scoreDigits stores it lowest digit first as {2, 1, 0, 0,
        // 0}.
        assertEquals(12, score);
        byte[] digits = (byte[]) Emulator.get(Emulator.game, "scoreDigits");
        assertArrayEquals(new byte[]{2, 1, 0, 0, 0}, digits);
        // shownDigits catches up with scoreDigits over later frames; this wait checks that the
        // roll ends on the real score.
        Emulator.waitFor("the rolled digits", () -> java.util.Arrays.equals(digits,
                (byte[]) Emulator.get(Emulator.game, "shownDigits")));
        Emulator.waitFor("the landing", () -> !(Boolean) Emulator.get("GameScreen", "airBorne"));
        // After the landing, meter reaching 20 stands for a jelly that went by without a jump.
        Emulator.waitFor("a missed jelly", () -> (Integer) Emulator.get("GameScreen", "meter") >= 20);
    }

    @Test
    public void pauseMenuTogglesVibrationAndSoundThenCloses() {
        // -6 pauses play at once, while the pause menu is up only once menuActive is 1.
        Emulator.press(-6);
        assertTrue((Boolean) Emulator.get(Emulator.game, "paused"));
        Emulator.waitFor("the pause menu", () -> (Byte) Emulator.get(Emulator.game, "menuActive") == 1);
        // tick is kept here to check at the end that time did not move while the pause menu was
        // open.
        int tick = (Integer) Emulator.get("GameScreen", "tick");
        Emulator.press(56);
        Emulator.press(56);
        Emulator.press(56);
        Emulator.press(53);
        assertFalse((Boolean) Emulator.get("GameScreen", "vibrateOn"));
        assertEquals(Emulator.text(3), pauseMenu()[3]);
        Emulator.press(53);
        assertTrue((Boolean) Emulator.get("GameScreen", "vibrateOn"));
        Emulator.press(50);
        Emulator.press(53);
        assertEquals(Emulator.text(1), pauseMenu()[2]);
        assertFalse((Boolean) Emulator.get(Emulator.get("GameScreen", "sound"), "enabled"));
        assertEquals(tick, Emulator.get("GameScreen", "tick"));
        // -7 closes the pause menu at once, but play resumes only later, hence the wait after the
        // assert.
        Emulator.press(-7);
        assertEquals((byte) 0, Emulator.get(Emulator.game, "menuActive"));
        Emulator.waitFor("play again", () -> !(Boolean) Emulator.get(Emulator.game, "paused"));
    }

    @Test
    public void hidingTheScreenPausesThePlay() {
        // Showing any other Displayable pauses play. Coming back shows the pause menu rather than
        // resuming, so -7 is needed to play on.
        Emulator.display().setCurrent(new Form("other"));
        Emulator.waitFor("the pause", () -> (Boolean) Emulator.get(Emulator.game, "paused"));
        Emulator.display().setCurrent((javax.microedition.lcdui.Displayable) Emulator.game);
        Emulator.handled();
        assertEquals((byte) 1, Emulator.get(Emulator.game, "menuActive"));
        Emulator.press(-7);
        Emulator.waitFor("play again", () -> !(Boolean) Emulator.get(Emulator.game, "paused"));
    }
}
