/*
 * Drives the menu's invite item through the running emulator: a blank name is refused on the form,
 * Cancel goes back to the menu, and a named invite leads to the reply on screen 70. The form, its
 * fields and its commands are fields of the MIDlet, reached through Emulator's reflection.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Job 9: the invite form, opened from the menu, and the reply on screen 70. */
public class InviteTest {
    /**
     * Fires one of the MIDlet's commands against the invite form the way the emulator's display
     * does. It then waits until the event thread has handled the command, so the asserts that
     * follow see its effect.
     */
    private static void command(String name) {
        Form form = (Form) Emulator.get(Emulator.midlet, "inviteForm");
        Emulator.display().commandAction((Command) Emulator.get(Emulator.midlet, name), form);
        Emulator.handled();
    }

    private static void type(String field, String text) {
        ((TextField) Emulator.get(Emulator.midlet, field)).setString(text);
    }

    @Test
    public void inviteFormKeepsABlankNameSendsANamedInviteAndCancels() {
        Emulator.menu();
        Emulator.choose(6);
        Object form = Emulator.get(Emulator.midlet, "inviteForm");
        Emulator.waitFor("the form", () -> Emulator.display().getCurrent() == form);
        // A name of spaces alone counts as blank: after Invite the form stays shown and the game
        // stays on the menu, screen 12.
        type("nameField", "   ");
        command("inviteCommand");
        assertSame(form, Emulator.display().getCurrent());
        assertEquals(12, Emulator.screen());

        command("cancelCommand");
        Emulator.waitFor("the menu", () -> Emulator.display().getCurrent() == Emulator.game);
        assertEquals(12, Emulator.screen());

        Emulator.choose(6);
        Emulator.waitFor("the form", () -> Emulator.display().getCurrent() == form);
        type("nameField", "Ann");
        type("inviteField", "Come and play");
        command("inviteCommand");
        Emulator.waitFor("the reply", () -> Emulator.display().getCurrent() == Emulator.game
                && Emulator.screen() == 70);
        assertFalse((Boolean) Emulator.get(Emulator.game, "requestFailed"));
        assertEquals("Invite from Ann sent.", Emulator.get(Emulator.game, "message"));
        // Key 5 dismisses the reply and returns to the menu, so the next test can start from
        // screen 12.
        Emulator.go(53, 12);
    }
}
