/*
 * Plays survival to its end and checks the saved and submitted score, then the high-score screen.
 * The first test jumps once so the score is above zero, then sets meter to 99 to end the run. On
 * screen 50 it presses -6 twice: the first submit sends the points and empties pointsToSubmit, and
 * the second is refused with a message. The tests read Progress both from the game and from a new
 * instance, which loads the store again.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 4, 7 and 8: survival until the chef catches up, the high-score screen and the score submit. */
public class SurvivalTest {
    private static Object progress() {
        return Emulator.get(Emulator.game, "progress");
    }

    private static String[][] table() {
        return (String[][]) Emulator.get(progress(), "table");
    }

    @Test
    public void survivalSavesTheScoreThenItIsSubmittedOnce() {
        Emulator.menu();
        Emulator.open(1, 60);
        Emulator.go(53, 90);
        Emulator.jump();
        Emulator.waitFor("the landing", () -> !(Boolean) Emulator.get("GameScreen", "airBorne"));
        Emulator.set("GameScreen", "meter", 99);
        Emulator.waitFor("the high-score screen", () -> Emulator.screen() == 50 && Emulator.ready());
        int score = (Integer) Emulator.get("GameScreen", "score");
        assertTrue(score > 0);
        int[] scores = (int[]) Emulator.get(progress(), "scores");
        // Both stored scores equal this run's score, and the same points wait to be submitted.
        assertArrayEquals(new int[]{score, score}, scores);
        assertEquals(score, Emulator.get(progress(), "pointsToSubmit"));

        Emulator.press(-6);
        Emulator.waitFor("the reply", () -> Emulator.screen() == 50);
        assertFalse((Boolean) Emulator.get(Emulator.game, "requestFailed"));
        assertEquals(0, Emulator.get(progress(), "pointsToSubmit"));
        // After the reply, row 2 of the table holds the player's name and score. A new Progress
        // reads the same row and zero points pending, so the submit's result was saved.
        assertArrayEquals(new String[]{"Player", "" + score}, table()[2]);
        Object restarted = Emulator.create("Progress");
        assertArrayEquals(new String[]{"Player", "" + score}, ((String[][]) Emulator.get(restarted, "table"))[2]);
        assertEquals(0, Emulator.get(restarted, "pointsToSubmit"));

        // A second submit, with no points pending, fails with a message and leaves the table as it
        // was.
        Emulator.press(-6);
        Emulator.waitFor("the refusal", () -> Emulator.screen() == 50
                && (Boolean) Emulator.get(Emulator.game, "requestFailed"));
        assertEquals("There are no new points to submit.", Emulator.get(Emulator.game, "message"));
        // GameScreen's static email holds the JAD's email property.
        assertEquals(Emulator.midlet.getAppProperty("email"), Emulator.get("GameScreen", "email"));
        assertNotNull(Emulator.get("GameScreen", "email"));
        assertArrayEquals(new String[]{"Player", "" + score}, table()[2]);
        // 5 clears the failed state. scoreTable is then the very array Progress holds, as
        // assertSame checks.
        Emulator.press(53);
        assertFalse((Boolean) Emulator.get(Emulator.game, "requestFailed"));
        assertSame(table(), Emulator.get(Emulator.game, "scoreTable"));
        Emulator.go(-7, 12);
    }

    @Test
    public void highScoreScreenShowsTheSavedScores() {
        Emulator.menu();
        Emulator.open(2, 50);
        // The scores on screen must match what a new Progress loads from the store.
        assertArrayEquals((int[]) Emulator.get(Emulator.create("Progress"), "scores"),
                (int[]) Emulator.get(progress(), "scores"));
        Emulator.go(-7, 12);
    }
}
