/*
 * Plays the running game through the Phone helper to check how Effect behaves. shoot() puts
 * hand-made shots straight into the game's effect list, and explosionNear() finds the explosions
 * they leave. Each test then waits on frames until a shot hits, dies out, drops an item, sets off
 * the flash or ends a mission. The cases are the player's four weapons, which side a shot may hit,
 * crate drops and the flash, a boss's death, the last boss's following shot, and the player's
 * death.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Shots, hits, deaths, explosions, drops, the flash and the lost mission. */
public class EffectTest {
    /**
     * Each test starts from the title screen.
     */
    @Before
    public void toTitle() {
        Phone.title();
    }

    /** One shot into the running game, moving left 6 pixels a frame for 10 frames. */
    private static Effect shoot(int owner, int damage, int x, int y) {
        // Only the image's identity matters here, since checkHit never reads it; it lets tests
        // tell these shots apart from the game's own.
        Image image = Phone.player().bulletImages[0][0];
        // One particle with range 10 at speed -6 travels 60 pixels left, so from x 610 it stops
        // near 550 unless a hit sets its life to 0 first.
        Effect shot = new Effect(damage, image, new int[] {10}, new int[] {x}, new int[] {y}, 1,
                new int[] {-6}, new int[] {0}, (byte) owner);
        Phone.effects().addElement(shot);
        return shot;
    }

    private static Effect explosionNear(int x, int y) {
        for (Object each : Phone.effects().toArray()) {
            Effect effect = (Effect) each;
            // Only explosions (mode 1) count, and they may sit up to one pixel off the expected
            // spot on each axis.
            if (effect.mode == 1 && Math.abs(effect.posX - x) <= 1 && Math.abs(effect.posY - y) <= 1) {
                return effect;
            }
        }
        return null;
    }

    @Test
    public void autoFireTogglesAndEachWeaponFiresItsOwnVolleyThatFliesItsRangeAndVanishes() {
        Phone.play(0);
        Actor player = Phone.player(); // facing left
        Phone.keepOnly();
        // Shots per volley for weapons 0-3, and each weapon's straight shot's height above
        // player.posY.
        int[] volley = {1, 3, 5, 3};
        int[] muzzleY = {12, 15, 15, 15};
        for (int weapon = 0; weapon < 4; weapon++) {
            player.weapon = weapon;
            Phone.press('5');
            Phone.waitFor(() -> !Phone.effects().isEmpty(), 3000);
            Phone.waitFrames(1);
            // A copy, because the live list shrinks as shots die.
            Vector shots = (Vector) Phone.effects().clone();
            // SELECT stops the fire that '5' started, so after the wait below the next weapon's
            // volley is counted alone; by the end auto fire is off.
            Phone.press(Phone.SELECT);
            assertEquals(volley[weapon], shots.size());
            // Weapon 0 takes its image from the directional row, here entry 2 for the player
            // facing left; weapons 1-3 have a single image in their own row.
            Image image = weapon == 0 ? player.bulletImages[0][2] : player.bulletImages[weapon][0];
            boolean straight = false;
            for (Object each : shots) {
                assertSame(image, ((Effect) each).image);
                // Only one shot of the volley must fly level with the muzzle; the others may fan
                // out.
                straight |= ((Effect) each).particles[0].y - player.posY == muzzleY[weapon];
            }
            assertTrue(straight);
            Phone.waitFor(() -> Phone.effects().isEmpty(), 3000);
        }
        assertFalse((Boolean) Phone.get("autoFire"));
    }

    @Test
    public void playerShotsHitAnyoneButThePlayerAndEnemyShotsOnlyThePlayer() {
        Phone.play(0);
        Actor player = Phone.player();
        Actor crate = Phone.first(8);
        Phone.keepOnly(crate);
        crate.posX = 540;
        crate.posY = 708;

        // Owner 1 skips the player (type 0) and hits the crate for 15, leaving it at 5.
        Effect shot = shoot(1, 15, 610, 720); // passes through the player first
        Phone.waitFor(() -> !shot.alive, 3000);
        assertEquals(100, player.hp);
        assertEquals(5, crate.hp);
        Particle hit = shot.particles[0];
        // addBombEffect puts the explosion 15 pixels up and left of the hit point.
        assertTrue(explosionNear(hit.x - 15, hit.y - 15) != null); // centred where it hit

        // Enemy shots (owner 0) pass through the crate. This one starts left of the player and
        // moves away, while the next takes 5 from the player, 100 to 95.
        Effect throughCrate = shoot(0, 5, 560, 720);
        Effect atPlayer = shoot(0, 5, 610, 720);
        Phone.waitFor(() -> !throughCrate.alive && !atPlayer.alive, 3000);
        assertEquals(5, crate.hp);
        assertEquals(95, player.hp);
        Phone.waitFrames(2);
        // The red bar is 64 pixels wide at 100 hit points, so 95 gives 64 * 95 / 100 = 60 pixels,
        // since integer division drops the .8.
        assertEquals(64 * 95 / 100, Phone.countColor(0xDC0000, 29, 10, 64, 1)); // the HUD bar
    }

    @Test
    public void shotCratesLeaveTheirItemOrSetOffTheFlashThatKillsEnemiesOnScreen() {
        Phone.play(0);
        Actor crate7 = Phone.first(7);
        Actor crate14 = Phone.first(14);
        Actor nearEnemy = Phone.first(2);
        Actor farEnemy = (Actor) Phone.actors().lastElement();
        Phone.keepOnly(crate7, crate14, nearEnemy, farEnemy);
        crate7.posX = 530;
        crate7.posY = 708;
        crate7.hp = 1;
        shoot(1, 15, 560, 720);
        Phone.waitFor(() -> !Phone.actors().contains(crate7), 3000);
        // Crate 7's explosion is at its spot moved 3 left and 7 down, and carries dropType 7.
        Effect explosion = explosionNear(530 - 3, 708 - 3 + 10);
        assertEquals(7, explosion.dropType);
        Phone.waitFor(() -> !explosion.alive, 3000);
        // When the explosion ends, Effect.update spawns type 7 + 4 = 11 at the explosion's
        // position.
        Actor item = (Actor) Phone.actors().lastElement();
        assertEquals(11, item.type);
        assertEquals(explosion.posX, item.posX);
        assertEquals(explosion.posY, item.posY);

        // Keeps the near enemy where it is while the flash runs.
        nearEnemy.movable = false;
        crate14.posX = 530;
        crate14.posY = 660;
        crate14.hp = 1;
        shoot(1, 15, 560, 670);
        // When crate 14's explosion ends, it calls startShake. More than half of the 176 x 220
        // screen then turns white, and only the enemy on screen is removed.
        Phone.waitFor(() -> (Boolean) Phone.get("shaking"), 3000);
        Phone.waitFor(() -> Phone.countColor(0xFFFFFF, 0, 0, 176, 220) > 176 * 220 / 2, 3000);
        Phone.waitFor(() -> !Phone.actors().contains(nearEnemy), 6000);
        assertTrue(Phone.actors().contains(farEnemy)); // off screen
        assertEquals(10, farEnemy.hp);
    }

    @Test
    public void aDeadBossCompletesItsMission() {
        Phone.play(1);
        Actor boss = Phone.first(4);
        boss.hp = 5;
        // The boss has 5 hit points and takes 15 from the shot. State 7 is the mission-complete
        // screen, and state 6 is play in the next mission, whose map has 25 rows.
        shoot(1, 15, boss.posX + 40, boss.posY + 20);
        Phone.waitFor(() -> GameCanvas.state == 7, 3000);
        Phone.waitFor(() -> GameCanvas.state == 6, 20000);
        assertEquals(25, Phone.game.mapRows); // mission 3
    }

    @Test
    public void theLastBossBelowAThirdAddsAShotThatFollowsItAndExplosionsBelowIt() {
        Phone.play(4);
        Actor boss = Phone.first(5);
        Phone.waitFrames(2); // one whole frame of play first, which centres the boss
        Phone.player().hp = 10000;
        boss.hp = 90;
        Phone.waitFor(() -> {
            for (Object each : Phone.effects().toArray()) {
                if (((Effect) each).mode == 2) {
                    return true;
                }
            }
            return false;
        }, 20000);
        Effect follower = null;
        for (Object each : Phone.effects().toArray()) {
            follower = ((Effect) each).mode == 2 ? (Effect) each : follower;
        }
        int x = boss.posX + boss.width / 2 - 30;
        int y = boss.posY + boss.height;
        // The explosions sit 30 pixels left of the boss's centre and 10 below its feet, allowing
        // one step of boss movement either way.
        assertTrue(explosionNear(x, y + 10) != null || explosionNear(x, y + 10 - boss.speed) != null
                || explosionNear(x, y + 10 + boss.speed) != null);
        // trackTo moves the shot at most 4 pixels per axis each frame, so 12 frames give up to 48
        // pixels of catch-up toward the boss's centre.
        Phone.waitFrames(12);
        Particle shot = follower.particles[0];
        int centreX = boss.posX + (boss.width - follower.image.getWidth()) / 2;
        int centreY = boss.posY + boss.frames[boss.frame].getHeight() / 2;
        assertTrue(Math.abs(shot.x - centreX) <= 8 && Math.abs(shot.y - centreY) <= 8);
    }

    @Test
    public void thePlayerAtZeroHitPointsLosesTheMissionAndTheTitleReturns() {
        Phone.play(0);
        Actor player = Phone.player();
        Phone.keepOnly();
        player.hp = 5;
        // Five damage from 5 hit points leaves 0. checkHit marks the player dead and sets state
        // 13. That screen shows for 50 frames and then gives way to the title, state 2.
        shoot(0, 5, 610, 720);
        Phone.waitFor(() -> GameCanvas.state == 13, 3000);
        assertTrue(player.dead);
        Phone.waitFrames(5);
        assertTrue(Phone.countColor(0xBBA488, 0, 0, 176, 220) > 0); // the 任务失败 box
        Phone.waitFor(() -> GameCanvas.state == 2, 8000);
    }
}
