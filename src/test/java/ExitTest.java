import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 14: Exit shows the exit screen, then the MIDlet ends and its timer is cancelled. */
public class ExitTest {
    @Test
    public void exitEndsTheMidletAndCancelsItsTimer() {
        Emulator.menu();
        Emulator.slide(52);
        Emulator.press(53);
        Emulator.waitFor("the exit screen", () -> Emulator.screen() == 20);
        Emulator.waitFor("the end", () -> MIDletBridge.getCurrentMIDlet() != Emulator.midlet);
        assertTrue((Boolean) Emulator.get(Emulator.get(Emulator.game, "timer"), "cancelled"));
    }
}
