import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

/** The player, enemies, bosses and weapon items. */
public class ActorTest {
    @Before
    public void toTitle() {
        Phone.title();
    }

    @Test
    public void thePlayerWalksTheMapScrollsAndWallsEdgesAndCratesStopHim() {
        Phone.play(0); // the view starts scrolled to the map's bottom right corner
        Actor player = Phone.player();
        Phone.keepOnly(Phone.first(8));
        TreeSet frames = new TreeSet();
        int screenY = player.screenY;
        Phone.walk('2', () -> {
            frames.add(player.frame);
            return player.posY <= 708 - 15 * 6;
        });
        assertTrue(frames.toString(), frames.size() >= 2);
        // on screen up to the screen centre (110), then the map moves instead
        assertTrue(player.screenY < screenY && player.screenY + player.height / 2 >= 110 - 6);
        assertTrue((Integer) Phone.get("mapOffsetY") > -552); // the map scrolled once past the centre

        Phone.walk(Phone.DOWN, () -> player.posY == 720);
        Phone.waitFrames(3);
        assertEquals(720, player.posY); // the map's bottom edge
        assertEquals(-552, Phone.get("mapOffsetY"));

        Phone.hold('6', 5);
        assertTrue(player.posX <= 582); // the wall in column 19

        Actor crate = Phone.first(8);
        crate.posX = player.posX;
        crate.posY = 600;
        Phone.hold('2', 30);
        assertEquals(600, player.posY); // one more step would put the foot box into the crate
    }

    @Test
    public void theDiagonalKeysTurnThePlayerWithoutAStep() {
        Phone.play(0);
        Actor player = Phone.player();
        Phone.keepOnly();
        int[] keys = {'1', '3', '7', '9'};
        for (int i = 0; i < keys.length; i++) {
            Phone.hold(keys[i], 3);
            assertEquals(5 + i, player.direction);
            assertEquals(576, player.posX);
            assertEquals(708, player.posY);
        }
    }

    @Test
    public void enemiesInSightTurnTowardThePlayerStepTryAnotherWayAndFire() {
        Phone.play(0);
        Actor player = Phone.player();
        Actor enemy = Phone.first(2); // two columns left of the player, facing down
        Phone.keepOnly(enemy);
        player.hp = 10000;
        // Away from the wall in column 19: an enemy that passes within a tile of the player
        // turns no more, and would stand at the wall, as a tile in the way leaves it.
        Phone.walk('4', () -> player.posX <= 546);
        TreeSet directions = new TreeSet();
        Phone.waitFor(() -> {
            directions.add(enemy.direction);
            return enemy.posX > 512 && directions.size() >= 3 && firedBy(enemy);
        }, 20000);
        assertTrue(directions.contains(4)); // turned right, toward the player
    }

    private static boolean firedBy(Actor actor) {
        for (Object each : Phone.effects().toArray()) {
            for (int i = 0; i < actor.bulletImages[0].length; i++) {
                if (((Effect) each).image == actor.bulletImages[0][i]) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void bossesMoveStayCentredShowTheirStageAndFireVolleys() {
        Phone.play(1);
        Actor boss = Phone.first(4);
        Phone.player().hp = 10000;
        TreeSet heights = new TreeSet();
        Phone.waitFor(() -> {
            heights.add(boss.posY);
            return heights.size() > 3 && firedBy(boss);
        }, 20000);
        assertEquals((176 - 64) / 2, boss.posX);
        int[] stageHp = {300, 150, 50};
        for (int stage = 0; stage < 3; stage++) {
            boss.hp = stageHp[stage];
            Phone.waitFrames(2);
            assertEquals(stage, boss.stage);
            assertSame(boss.frames[stage], boss.frames[boss.frame]);
        }
    }

    @Test
    public void walkingOntoAWeaponItemTakesItsWeapon() {
        Phone.play(0);
        Actor player = Phone.player();
        Phone.keepOnly();
        Actor item = Phone.game.spawnActor(12, 1, 18, 21); // dropped by crate 8, cached by it
        Phone.walk(Phone.UP, () -> !Phone.actors().contains(item));
        assertEquals(2, player.weapon);
        Phone.waitFrames(2);
        assertSame(item.frames[0], ((javax.microedition.lcdui.Image[]) Phone.get("weaponIcons"))[2]);
        Phone.press('5');
        Phone.waitFor(() -> firedBy(player, 2), 3000);
    }

    private static boolean firedBy(Actor player, int weapon) {
        for (Object each : Phone.effects().toArray()) {
            if (((Effect) each).image == player.bulletImages[weapon][0]) {
                return true;
            }
        }
        return false;
    }
}
