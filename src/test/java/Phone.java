import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the game headless in MicroEmulator, as the README's test command does, and drives it the way
 * a player does: key presses on the shown canvas, then a look at the game's state and the screen.
 */
final class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static GameCanvas game;

    /** Starts the MIDlet and waits for the title; extra arguments go to MicroEmulator. */
    static GameCanvas start(String... deviceArgs) {
        System.setProperty("java.awt.headless", "true");
        String[] args = new String[deviceArgs.length + 5];
        System.arraycopy(new String[] {"--rms", "memory", "--appclassloader", "system", "iApp"}, 0,
                args, deviceArgs.length, 5);
        System.arraycopy(deviceArgs, 0, args, 0, deviceArgs.length);
        Headless.main(args);
        return awaitTitle();
    }

    /** The title, from wherever the last test left the game: its own menus lead back there. */
    static GameCanvas title() {
        if (game == null) {
            return start();
        }
        while (iApp.game != null && GameCanvas.state != 2) {
            switch (GameCanvas.state) {
            case 3: case 4: case 12: case 16: case 19:
                press(RIGHT_SOFT);
                break;
            case 6: case 15: case 18:
                press(LEFT_SOFT);
                break;
            case 11: // up wraps to the pause menu's last entry, which leaves the mission
                press(UP);
                press(SELECT);
                break;
            case 17:
                pressToExit(SELECT);
                break;
            default:
                waitFrames(1);
            }
        }
        return iApp.game == null ? restart() : awaitTitle();
    }

    /** Starts the MIDlet again in the same emulator, as its launcher does after an exit. */
    static GameCanvas restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return awaitTitle();
    }

    private static GameCanvas awaitTitle() {
        waitFor(() -> iApp.game != null && GameCanvas.state == 2, 10000);
        game = iApp.game;
        waitFor(() -> game.frameCount > 22, 5000); // the title swallows keys until then
        return game;
    }

    /** From the title: 开始游戏 at the mission given, stored as ROLE for a new start if need be. */
    static void play(int mission) {
        mission(mission);
        press(SELECT);
        press(SELECT);
        waitFor(() -> GameCanvas.state == 6, 20000);
    }

    /** From the title: the next 开始游戏 starts this mission, by way of the ROLE record. */
    static void mission(int mission) {
        if ((Integer) get("mission") != mission) {
            exit();
            writeRecord("ROLE", mission);
            restart();
        }
    }

    /** From the title: menu, 退出游戏, 是, then any key on the final screen ends the MIDlet. */
    static void exit() {
        press(SELECT);
        menuTo(4);
        press(SELECT);
        press(RIGHT_SOFT);
        pressToExit(SELECT);
    }

    /** A key that ends the MIDlet; returns once the game thread has ended with it. */
    static void pressToExit(int key) {
        Thread loop = (Thread) get("gameThread");
        game.keyPressed(key);
        try {
            loop.join(3000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (loop.isAlive() || iApp.game != null) {
            throw new AssertionError("the game did not end");
        }
    }

    static void menuTo(int entry) {
        while ((Integer) get("menuIndex") != entry) {
            press(RIGHT);
        }
    }

    /** A press that the game loop has taken, then its release. */
    static void press(int key) {
        game.keyPressed(key);
        waitFor(() -> !(Boolean) get("inputPending"), 3000);
        game.keyReleased(key);
    }

    /** Holds a key for a number of frames. */
    static void hold(int key, int frames) {
        game.keyPressed(key);
        waitFrames(frames);
        game.keyReleased(key);
    }

    /** Holds a key until the condition holds. */
    static void walk(int key, BooleanSupplier until) {
        game.keyPressed(key);
        waitFor(until, 30000);
        game.keyReleased(key);
    }

    /**
     * Leaves only the player and the given actors on the map, with no shot in flight. The game is
     * paused meanwhile, and the change runs between two paints, so neither sees it half done.
     */
    static void keepOnly(Actor... kept) {
        press(LEFT_SOFT);
        AtomicBoolean done = new AtomicBoolean();
        Display.getDisplay(iApp.instance).callSerially(() -> {
            Vector actors = actors();
            for (int i = actors.size() - 1; i > 0; i--) {
                if (!Arrays.asList(kept).contains(actors.elementAt(i))) {
                    actors.removeElementAt(i);
                }
            }
            effects().removeAllElements();
            done.set(true);
        });
        waitFor(done::get, 3000);
        press(RIGHT_SOFT);
    }

    static void waitFrames(int frames) {
        int end = game.frameCount + frames;
        waitFor(() -> game.frameCount >= end, frames * 200 + 2000);
    }

    static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; game state " + GameCanvas.state);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A field of the game, static or of the running canvas. */
    static Object get(String name) {
        try {
            Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(Modifier.isStatic(field.getModifiers()) ? null : game);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Actor player() {
        return (Actor) get("player");
    }

    /** The first actor of a type, in spawn order. */
    static Actor first(int type) {
        for (Object each : actors().toArray()) {
            if (((Actor) each).type == type) {
                return (Actor) each;
            }
        }
        throw new AssertionError("no actor of type " + type);
    }

    /** The text of the help, mission or completion box. */
    static String message() {
        return String.join("", (String[]) get("messageLines"));
    }

    static Vector actors() {
        return (Vector) get("actors");
    }

    static Vector effects() {
        return (Vector) get("effects");
    }

    static int record(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        int value = store.getRecord(1)[0];
        store.closeRecordStore();
        return value;
    }

    static void writeRecord(String name, int value) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            store.setRecord(1, new byte[] {(byte) value}, 0, 1);
            store.closeRecordStore();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The phone's screen as last painted. */
    static BufferedImage screen() {
        return (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay()
                .getDisplayImage()).getImage();
    }

    static int countColor(int rgb, int x, int y, int width, int height) {
        BufferedImage image = screen();
        int count = 0;
        for (int i = x; i < x + width; i++) {
            for (int j = y; j < y + height; j++) {
                if ((image.getRGB(i, j) & 0xFFFFFF) == rgb) {
                    count++;
                }
            }
        }
        return count;
    }
}
