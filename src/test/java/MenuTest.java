/*
 * Drives the start, title, menus, help and exits with key presses and checks GameCanvas.state
 * after each, where 2 is the title, 4 the main menu, 3 help and 6 play. A static listener records
 * every message the emulator reports, which is how handing the site to the platform is seen. The
 * last test exits and restarts the MIDlet to check the records it stores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** The start, the title, the main and pause menus, help, the exits and the stored records. */
public class MenuTest {
    /**
     * Text of each emulator message. It stays empty while nothing has been handed to the platform.
     */
    private static final Vector urls = new Vector();

    static {
        Message.addListener((level, title, text, thrown) -> urls.addElement(text));
    }

    @Before
    public void toTitle() {
        Phone.title();
        // Cleared per test, because the listener is registered once for the class.
        urls.removeAllElements();
    }

    @Test
    public void titlePromptBlinksAndAKeyAfterTheDelayOpensTheMenu() {
        boolean shown = false;
        boolean hidden = false;
        // Samples twelve frames of the prompt's band, rows 165-194, and the prompt must be visible
        // in some of them and gone in others.
        for (int i = 0; i < 12; i++) {
            int yellow = Phone.countColor(0xFFFF00, 0, 165, 176, 30);
            shown |= yellow > 0;
            hidden |= yellow == 0;
            Phone.waitFrames(1);
        }
        assertTrue(shown && hidden);

        // With the delay restarted, a key at once leaves the title in place, while one after 22
        // frames opens the menu.
        Phone.game.frameCount = 0; // the title as initSprites leaves it
        Phone.press('0');
        assertEquals(2, GameCanvas.state);
        Phone.waitFrames(22);
        Phone.press('0');
        assertEquals(4, GameCanvas.state);
    }

    @Test
    public void mainMenuBrowsesItsFiveEntriesAndWraps() {
        Phone.press(Phone.SELECT);
        assertEquals(0, Phone.get("menuIndex"));
        // Five entries, so index 4 plus one wraps to 0, and LEFT from 0 goes back to 4.
        for (int i = 1; i <= 5; i++) {
            Phone.press(Phone.RIGHT);
            assertEquals(i % 5, Phone.get("menuIndex"));
        }
        Phone.press(Phone.LEFT);
        assertEquals(4, Phone.get("menuIndex"));
        // The arrows, 10 x 16 each, stand beside the entry.
        assertTrue(Phone.countColor(0xFFFF00, 0, 170, 176, 16) >= 2 * 160);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, GameCanvas.state);
    }

    @Test
    public void helpAndAboutScrollInTheirBoxAndGoBackToWhereTheyWereOpened() {
        Phone.press(Phone.SELECT);
        Phone.menuTo(1);
        Phone.press(Phone.SELECT);
        assertEquals(3, GameCanvas.state);
        assertTrue(Phone.message().contains("按键帮助"));
        Phone.waitFrames(10);
        assertTrue((Integer) Phone.get("textScroll") > 0);
        assertTrue(Phone.countColor(0x785028, 0, 0, 176, 220) > 0); // the box border
        // From help opened in the main menu, RIGHT_SOFT leads back to the main menu.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(4, GameCanvas.state);

        Phone.menuTo(2);
        Phone.press(Phone.SELECT);
        assertTrue(Phone.message().contains("Email"));
        // The about text closes on SELECT too.
        Phone.press(Phone.SELECT);
        assertEquals(4, GameCanvas.state);

        Phone.press(Phone.RIGHT_SOFT);
        Phone.play(0);
        // LEFT_SOFT pauses play and DOWN moves to help. Closing help then returns to the pause
        // menu, state 11, rather than the main menu.
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals(3, GameCanvas.state);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(11, GameCanvas.state);
    }

    @Test
    public void moreGamesAsksThenHandsTheSiteToThePlatformAndExits() {
        Phone.press(Phone.SELECT);
        Phone.menuTo(3);
        Phone.press(Phone.SELECT);
        // State 16 asks first, and RIGHT_SOFT declines without handing anything over.
        assertEquals(16, GameCanvas.state);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(4, GameCanvas.state);
        assertTrue(urls.isEmpty());

        Phone.press(Phone.SELECT);
        // SELECT reopens the question on the same entry, and LEFT_SOFT accepts it, so the site
        // goes to the platform and the MIDlet exits.
        Phone.pressToExit(Phone.LEFT_SOFT);
        Phone.waitFor(() -> !urls.isEmpty(), 3000);
        assertTrue(urls.toString().contains("http://wap.games.example"));
    }

    @Test
    public void exitAsksThenTheFinalScreenExitsOnAnyKey() {
        Phone.press(Phone.SELECT);
        Phone.menuTo(4);
        Phone.press(Phone.SELECT);
        // Here LEFT_SOFT declines and RIGHT_SOFT confirms, the reverse of the question above.
        // State 17 is the final screen.
        assertEquals(15, GameCanvas.state);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(4, GameCanvas.state);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(17, GameCanvas.state);
        // A key other than LEFT_SOFT exits without handing over the site, while LEFT_SOFT on the
        // same screen hands it over first.
        Phone.pressToExit('7');
        assertTrue(urls.isEmpty());

        Phone.title();
        Phone.press(Phone.SELECT);
        Phone.menuTo(4);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.pressToExit(Phone.LEFT_SOFT);
        Phone.waitFor(() -> !urls.isEmpty(), 3000);
        assertTrue(urls.toString().contains("http://wap.games.example"));
    }

    @Test
    public void hidingTheGameInPlayShowsTheReturnScreenAndAnyKeyResumes() {
        Phone.play(0);
        // UP is pressed and never released, so the player is still walking when the canvas is
        // hidden.
        Phone.game.keyPressed(Phone.UP);
        Phone.waitFrames(2);
        Display display = Display.getDisplay(iApp.instance);
        display.setCurrent(new Form("call"));
        // State 19 is the return screen, shown after another screen has covered the canvas.
        Phone.waitFor(() -> GameCanvas.state == 19, 3000);
        display.setCurrent(Phone.game);
        Actor player = Phone.player();
        int y = player.posY;
        Phone.waitFrames(3);
        assertEquals(y, player.posY); // the held key was let go
        // Any key, here '#', resumes play (state 6).
        Phone.press('#');
        assertEquals(6, GameCanvas.state);
    }

    @Test
    public void theMissionReachedAndTheSoundFlagSurviveAnExitAndANewStart() throws Exception {
        Phone.play(2);
        assertEquals(25, Phone.game.mapRows); // mission 3's map: ROLE was read at the start
        Phone.title();
        Phone.exit();
        // Exiting stores the mission reached (index 2) and the sound flag.
        assertEquals(2, Phone.record("ROLE"));
        assertEquals(1, Phone.record("SND"));

        // A changed SND survives a restart and the next exit, so the flag is read back at start
        // and written again at exit. ROLE stays 2 because nothing was played in between.
        Phone.writeRecord("SND", 0);
        Phone.restart();
        Phone.exit();
        assertEquals(0, Phone.record("SND"));
        assertEquals(2, Phone.record("ROLE"));
    }
}
