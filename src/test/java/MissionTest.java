/*
 * Starts missions through Phone and checks the load bar, the mission text and the HUD. It also
 * checks where each of the five missions places the player and its other actors. Then it walks the
 * player onto each mission's end cell, which leads on in turn to the last mission, and its boss's
 * death returns to the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

/** Loading, the five missions' maps and actors, the HUD and the mission-end cells. */
public class MissionTest {
    @Before
    public void toTitle() {
        Phone.title();
    }

    @Test
    public void startingShowsTheFillingLoadBarThenTheMissionTextThenPlayWithTheHud() {
        Phone.mission(0);
        Phone.press(Phone.SELECT);
        TreeSet barWidths = new TreeSet();
        // SELECT is held down through the whole load and released only once the mission text is
        // shown.
        Phone.game.keyPressed(Phone.SELECT);
        Phone.waitFor(() -> {
            // State 8 is loading, where the green bar's width is sampled on row 175. State 14 is
            // the mission text that follows.
            if (GameCanvas.state == 8) {
                barWidths.add(Phone.countColor(0x00C800, 0, 175, 176, 1));
            }
            return GameCanvas.state == 14;
        }, 20000);
        Phone.game.keyReleased(Phone.SELECT);
        // 13 pixels a step (a look taken while a frame is drawn may fall between them)
        assertTrue(barWidths.toString(), barWidths.stream().filter(w -> (Integer) w > 0 && (Integer) w % 13 == 0).count() >= 3);

        assertTrue(Phone.message().startsWith("任务一"));
        Phone.waitFor(() -> GameCanvas.state == 6, 5000);
        Phone.waitFrames(2);
        // Role icon 18 x 18 at (4, 2), the full 64-pixel health bar on row 10, and the weapon 0
        // icon 23 x 23 at (149, 192).
        assertEquals(18 * 18, Phone.countColor(0x2878FF, 4, 2, 18, 18)); // role icon
        assertEquals(64, Phone.countColor(0xDC0000, 29, 10, 64, 1)); // full health bar
        assertEquals(23 * 23, Phone.countColor(0x00C864, 149, 192, 23, 23)); // weapon 0 icon
    }

    @Test
    public void eachMissionLoadsWithThePlayerAtItsStartAndItsActorsPlaced() {
        // The actor count includes the player.
        int[][] missions = { // player x, y, map columns, rows, actors with the player
            {576, 708, 20, 24, 27}, {48, 162, 8, 12, 4}, {228, 738, 20, 25, 24}, {672, 834, 24, 28, 33},
            {48, 162, 8, 12, 5}};
        for (int m = 0; m < 5; m++) {
            Phone.title();
            Phone.play(m);
            Actor player = Phone.player();
            assertEquals("mission " + m, missions[m][0], player.posX);
            assertEquals(missions[m][1], player.posY);
            assertEquals(missions[m][2], Phone.game.mapCols);
            assertEquals(missions[m][3], Phone.game.mapRows);
            assertEquals(missions[m][4], Phone.actors().size());
            byte[][] types = (byte[][]) Phone.get("tileTypes");
            for (Object each : Phone.actors().toArray()) {
                Actor actor = (Actor) each;
                assertNotNull(actor.frames[0]);
                int tileWidth = (Integer) Phone.get("tileWidth");
                int tileHeight = (Integer) Phone.get("tileHeight");
                // Each actor's top-left map pixel falls on a tile whose type is above 0. tileTypes
                // is indexed by column, then row.
                assertTrue(types[actor.posX / tileWidth][actor.posY / tileHeight] > 0);
            }
        }
    }

    @Test
    public void walkingOntoAMissionEndCellCompletesTheMissionAndTheFifthLeadsToTheTitle() {
        Phone.play(0);
        Actor player = Phone.player();
        Phone.keepOnly();
        Phone.walk(Phone.UP, () -> player.posY == 0);
        // Mission 0's end cell lies along the map's top row, reached by walking left. State 7 then
        // leads to mission index 1, the map with 12 rows.
        Phone.walk(Phone.LEFT, () -> GameCanvas.state == 7);
        assertEquals("完成任务", Phone.message());
        Phone.waitFor(() -> GameCanvas.state == 6, 20000);
        assertEquals(12, Phone.game.mapRows); // mission 2

        Phone.title();
        Phone.play(2);
        Actor player3 = Phone.player();
        Phone.keepOnly();
        // Mission index 2 ends up and to the left. It leads to index 3, the map with 28 rows,
        // whose end is reached by walking straight up.
        Phone.walk(Phone.UP, () -> player3.posY <= 96);
        Phone.walk(Phone.LEFT, () -> GameCanvas.state == 7);
        Phone.waitFor(() -> GameCanvas.state == 6, 20000);
        assertEquals(28, Phone.game.mapRows); // mission 4

        Actor player4 = Phone.player();
        Phone.keepOnly();
        Phone.walk(Phone.UP, () -> GameCanvas.state == 7);
        Phone.waitFor(() -> GameCanvas.state == 6, 20000);
        // The last mission places its type 5 boss right after the player.
        Actor boss = (Actor) Phone.actors().elementAt(1);
        assertEquals(5, boss.type);
        // A dead boss in the last mission leads to the title, state 2, with mission left at index
        // 4.
        boss.dead = true;
        Phone.waitFor(() -> GameCanvas.state == 2, 20000);
        assertEquals(4, Phone.get("mission"));
    }
}
