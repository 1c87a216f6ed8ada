import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: the splash, the loading bar and the title screen. */
public class StartTest {
    @Test
    public void splashFillsTheBarInTenStepsThenShowsTheTitle() {
        Emulator.start();
        assertEquals(11, Emulator.screen());
        assertEquals(100, Emulator.get(Emulator.splash, "progress"));
        assertNull(Emulator.get(Emulator.splash, "logo"));
    }
}
