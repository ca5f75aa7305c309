/*
 * Tests of a throwing level, some through a running Host and some by calling Level's statics
 * directly. The Host tests confirm their way into screen state 5, aim with keys or a drag, and
 * throw. They then check the result, the saved score and the map node. angleTo and end replay a
 * throw to where it lands using only aim and move. The direct tests set layoutText, par,
 * levelFlags or sprite slots themselves and leave that static state behind in Level, GameCanvas
 * and SpriteEffects.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import host.Host;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LevelTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Host h;

    @After
    public void end() {
        if (h != null)
            h.stop();
    }

    /** Confirm (left soft key) through the first-launch screens, the main menu and the map into a level. */
    void toLevel() {
        // At most 80 presses 200 ms apart, stopping as soon as state 5 is reached; the waitFor
        // after the loop covers a screen change still in progress.
        for (int i = 0; i < 80 && Host.screenState() != 5; i++)
            h.step("key SOFT_LEFT").waitMs(200);
        assertTrue(h.waitFor(() -> Host.screenState() == 5, 10000));
    }

    /** The first angle whose throw ends on a tile of the given kind, or 9999. */
    static int angleTo(char kind) {
        // Angles are tried upward from MIN_ANGLE in TURN steps, so the smallest angle that matches
        // is returned.
        for (int a = Level.MIN_ANGLE; a <= Level.MAX_ANGLE; a += Level.TURN) {
            int[] s = Level.aim(a);
            int hit;
            // move returns -1 while the throw is still in the air, then either a tile index (row *
            // cols + col) or another negative value, as end(2048) shows with -2.
            while ((hit = Level.move(s)) == -1)
                ;
            // hit / cols is the row and hit % cols the column; with 4 columns, hit 5 is row 1,
            // column 1.
            if (hit >= 0 && Level.tiles[hit / Level.cols][hit % Level.cols] == kind)
                return a;
        }
        return 9999;
    }

    void throwAt(int angle) {
        // DPAD_LEFT raises the angle and DPAD_RIGHT lowers it, one step a press. 200 presses bound
        // the loop, and the assert fails if the angle is never met exactly.
        for (int i = 0; i < 200 && Level.aimAngle != angle; i++)
            h.key(Level.aimAngle < angle ? "DPAD_LEFT" : "DPAD_RIGHT");
        assertEquals(angle, Level.aimAngle);
        int left = Level.throwsLeft;
        h.key("DPAD_CENTER");
        // A throw counts as done once throwsLeft has dropped and flying is false again.
        assertTrue(h.waitFor(() -> Level.throwsLeft < left && !Level.flying, 5000));
    }

    @Test
    public void winFromTheMapSavesTheScoreAndTheNodeChanges() {
        File save = tmp.getRoot();
        h = Host.start(save);
        toLevel();
        // The low 8 bits of levelFlags are the level index used into levelScores.
        int level = Level.levelFlags & 0xFF;
        assertEquals(Level.MUSIC, GameCanvas.currentTune);
        h.key("SOFT_LEFT");
        assertTrue(Level.aiming);
        assertEquals(12, GameCanvas.rightButtonWord);
        while (Level.targetsLeft > 0)
            throwAt(angleTo('T') != 9999 ? angleTo('T') : angleTo('B'));
        assertTrue(h.waitFor(() -> Level.result == 1, 2000));
        int node = LevelMap.selectedNode;
        assertEquals(0, LevelMap.nodeStatus[node]);
        // Once back on the map (state 3), the node's status must go from 0 to 7.
        assertTrue(h.waitFor(() -> Host.screenState() == 3 && LevelMap.nodeStatus[node] == 4 + 4 - 1, 20000));
        assertEquals(4, GameCanvas.levelScores[level]);
        h.stop();
        // Starting again on the same folder shows the score of 4 was written to storage.
        h = Host.start(save);
        assertTrue(h.waitFor(() -> Host.screenState() >= 2, 20000));
        assertEquals(4, GameCanvas.levelScores[level]);
    }

    @Test
    public void usingUpTheThrowsLosesWithNoScore() {
        h = Host.start();
        toLevel();
        int level = Level.levelFlags & 0xFF;
        int before = Level.aimAngle;
        // A drag 40 px to the right starts aiming and lowers the angle.
        h.drag(100, 200, 140, 200);
        assertTrue(Level.aiming && Level.aimAngle < before);
        // An angle that lands on rock '#' spends a throw without hitting any target, so every
        // throw is used up.
        int miss = angleTo('#');
        for (int i = Level.throwsTotal; i > 0; i--)
            throwAt(miss);
        assertTrue(h.waitFor(() -> Level.result == 2, 2000));
        assertTrue(h.waitFor(() -> Host.screenState() == 3, 20000));
        assertEquals(0, GameCanvas.levelScores[level]);
    }

    @Test
    public void theInGameMenuContinuesRestartsAndQuits() {
        h = Host.start();
        toLevel();
        // The right soft key opens screen state 6, which also suspends the music; the centre key
        // resumes.
        h.key("SOFT_RIGHT");
        assertTrue(h.waitFor(() -> Host.screenState() == 6, 2000));
        assertTrue(GameCanvas.musicSuspended);
        h.key("DPAD_CENTER");
        assertTrue(h.waitFor(() -> Host.screenState() == 5, 2000));
        throwAt(angleTo('#'));
        assertEquals(Level.throwsTotal - 1, Level.throwsLeft);
        h.key("BACK");
        assertTrue(h.waitFor(() -> Host.screenState() == 6, 2000));
        // One DPAD_DOWN then centre restarts the level, so throwsLeft goes back to throwsTotal.
        h.run("key DPAD_DOWN; key DPAD_CENTER");
        assertTrue(h.waitFor(() -> Host.screenState() == 5, 2000));
        assertEquals(Level.throwsTotal, Level.throwsLeft);
        // Two DPAD_DOWN, centre and a left soft key confirmation leave to the map, which clears
        // Level.tiles.
        h.run("key BACK; key DPAD_DOWN; key DPAD_DOWN; key DPAD_CENTER; key SOFT_LEFT");
        assertTrue(h.waitFor(() -> Host.screenState() == 3, 5000));
        assertEquals(null, Level.tiles);
        toLevel();
        // Four DPAD_DOWN with the same confirmation leave to the menus, state 2.
        h.run("key BACK; key DPAD_DOWN; key DPAD_DOWN; key DPAD_DOWN; key DPAD_DOWN; key DPAD_CENTER; key SOFT_LEFT");
        assertTrue(h.waitFor(() -> Host.screenState() == 2, 5000));
    }

    static void layout(String text) {
        // initLevel is given layoutText, and startLevel follows it.
        Level.layoutText = text;
        Level.initLevel();
        Level.startLevel();
    }

    static int end(int angle) {
        int[] s = Level.aim(angle);
        int hit;
        while ((hit = Level.move(s)) == -1)
            ;
        return hit;
    }

    @Test
    public void aThrowEndsAtTheFirstTileItMeets() {
        // Rows four wide: P the thrower, B a block beside it, T the target, '.' empty and '#'
        // rock.
        layout("1 4\n....\nPB.T\n####");
        assertEquals(1 * 4 + 1, end(0)); // flat to the right: the block beside the thrower
        assertEquals(-2, end(2048)); // flat to the left: off the side of the grid
        assertEquals(2 * 4 + 0, end(1024)); // straight up, over the top, down on the rock below
        // An actual throw at angle 0 clears the B beside the thrower and leaves the one target.
        // throwsLeft reads 3 and result stays 0.
        Level.aimAngle = 0;
        Level.launch();
        while (Level.flying)
            Level.fly();
        assertEquals('.', Level.tiles[1][1]);
        assertEquals(1, Level.targetsLeft);
        assertEquals(3, Level.throwsLeft);
        assertEquals(0, Level.result);
    }

    @Test
    public void theScoreIsFourAtParAndOneLessForEachThrowAbove() {
        Level.par = 2;
        // Index 0 is never filled, so it stays 0 in the expected string.
        int[] scores = new int[7];
        // With par 2, 1 or 2 throws score 4, 3 throws score 3 and 4 throws score 2. After that the
        // score stays at 1 for 5 and 6 throws.
        for (int used = 1; used <= 6; used++)
            scores[used] = Level.scoreFor(used);
        assertEquals("[0, 4, 4, 3, 2, 1, 1]", java.util.Arrays.toString(scores));
    }

    @Test
    public void aWorseScoreDoesNotReplaceABetterOne() {
        // 0x10005 has low byte 5, so the score goes to levelScores[5].
        Level.levelFlags = 0x10005;
        GameCanvas.levelScores[5] = 3;
        // storeScore keeps the higher value: 2 leaves the 3 in place, while 4 replaces it.
        Level.storeScore(2);
        assertEquals(3, GameCanvas.levelScores[5]);
        Level.storeScore(4);
        assertEquals(4, GameCanvas.levelScores[5]);
    }

    @Test
    public void aBurstSpriteSpawnedOnItsTargetEnds() throws InterruptedException {
        // A bare page in slot 45 for spawn to use. spawn runs on a daemon thread joined for 3
        // seconds, so a spawn that never ends shows as a live thread instead of hanging the run.
        GameCanvas.spriteTable[45] = new PageCache();
        SpriteEffects.sprites = new MixedList(1, 50);
        Thread spawn = new Thread(() -> SpriteEffects.spawn(4));
        spawn.setDaemon(true);
        spawn.start();
        spawn.join(3000);
        // Cleared again so later tests do not see the bare page.
        GameCanvas.spriteTable[45] = null;
        assertFalse(spawn.isAlive());
    }

    @Test
    public void uniqueDrawsKeepTheirDistanceFromTheMinimum() {
        for (int i = 0; i < 5; i++)
            assertTrue(SpriteEffects.nextUniqueAtLeast(0, 0, 9, 5) >= 5);
    }
}
