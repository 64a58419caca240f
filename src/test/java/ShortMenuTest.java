/*
 * Shrinks the device to 176×208, restarts the MIDlet with deviceType 3, then checks the short main
 * menu (wrapping, help, about, start), the short pause menu (resume, leave to title) and a direct
 * exit from the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** deviceType 3, set before the canvas is made, on a screen height that the canvas keeps. */
public class ShortMenuTest {
    @Test
    public void theShortMainAndPauseMenusDoWhatTheirEntriesSay() {
        Phone.start("--resizableDevice", "176", "208");
        Phone.exit();
        // Set while no canvas exists, so the canvas that restart builds starts with it; the assert
        // then shows it was kept.
        GameCanvas.deviceType = 3;
        Phone.restart();
        assertEquals(3, GameCanvas.deviceType);

        Phone.press(Phone.SELECT);
        for (int i = 1; i <= 4; i++) {
            Phone.press(Phone.RIGHT);
        }
        // Four RIGHT presses must land on entry 0 again, so the main menu wraps.
        assertEquals(0, Phone.get("menuIndex"));
        Phone.menuTo(1);
        Phone.press(Phone.SELECT);
        assertTrue(Phone.message().contains("按键帮助"));
        Phone.press(Phone.SELECT);
        Phone.menuTo(2);
        Phone.press(Phone.SELECT);
        assertTrue(Phone.message().contains("Email"));
        Phone.press(Phone.SELECT);
        assertEquals(4, GameCanvas.state);

        Phone.menuTo(0);
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> GameCanvas.state == 6, 20000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        // Two DOWN presses wrap the pause menu back to resume.
        assertEquals(0, Phone.get("menuIndex"));
        Phone.press(Phone.SELECT);
        assertEquals(6, GameCanvas.state);

        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        // Entry 1 of the pause menu leaves the mission for the title.
        assertEquals(2, GameCanvas.state);

        Phone.title();
        Phone.press(Phone.SELECT);
        Phone.menuTo(3);
        Phone.pressToExit(Phone.SELECT); // no question first
    }
}
