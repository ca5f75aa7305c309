/*
 * Drives the level map through a running Host. toMap fires through the first screens into map
 * state 3, and settle waits until the map is at rest before the next key or check. The tests move
 * the selected node by keys and by taps, open the dialog of a locked node and enter worlds and
 * levels. They check LevelMap's statics along with GameCanvas scores and tunes. Most key presses
 * are followed by settle so the next one meets a map that is not mid-slide.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
    Host h;

    @After
    public void end() {
        if (h != null)
            h.stop();
    }

    /** Fire through the first-launch screens and the main menu's first item into the map. */
    void toMap() {
        h = Host.start();
        for (int i = 0; i < 80 && Host.screenState() != 3; i++)
            h.key(Host.menuScreen() == 15 ? "SOFT_LEFT" : "DPAD_CENTER").waitMs(200);
        settle();
        assertEquals(0, LevelMap.currentWorld);
    }

    /** Until the map takes input: state 3, the camera or the node slide at rest. */
    void settle() {
        // stateTimer at 16 or more with moveDir 0 is taken as the end of a camera or node slide;
        // the wait gives up after 10 seconds.
        assertTrue(h.waitFor(() -> Host.mapState() == 3 && LevelMap.stateTimer >= 16 && LevelMap.moveDir == 0, 10000));
    }

    void press(String key) {
        h.key(key);
        settle();
    }

    void tap(int slot) {
        // Taps at offset (36, 21) from the slot's corner given by slotX and slotY.
        h.tap(GameCanvas.slotX[slot] + 36, GameCanvas.slotY[slot] + 21);
    }

    @Test
    public void theOverviewMovesByKeysAndArrowsAndNodeThreeRunsTheUnlockEffect() {
        toMap();
        assertEquals(1, GameCanvas.currentTune);
        assertTrue(LevelMap.nodeLocked[1] && LevelMap.nodeLocked[3]);
        // Node 1 starts locked, so the first DPAD_RIGHT keeps node 0; setting unlockAll lets the
        // second one move to node 1.
        h.key("DPAD_RIGHT");
        assertEquals(0, LevelMap.selectedNode);
        GameCanvas.unlockAll = true;
        h.key("DPAD_RIGHT");
        assertEquals(1, LevelMap.selectedNode);
        settle();
        int margin = GameCanvas.spriteTable[8].getHeight() / 2;
        // The tap sits half a sprite-8 height in from the left edge and 40 px below the middle,
        // and it steps the selection back to node 0.
        h.tap(margin, LevelMap.screenHeight / 2 + 40);
        assertEquals(0, LevelMap.selectedNode);
        settle();
        // UP from node 0 selects node 3, whose effect runs. effectTick first passes fadeStart,
        // then ends at 0 with effectsDone set.
        h.key("DPAD_UP");
        assertEquals(3, LevelMap.selectedNode);
        assertTrue(h.waitFor(() -> LevelMap.effectTick > LevelMap.fadeStart, 10000));
        assertTrue(h.waitFor(() -> LevelMap.effectsDone && LevelMap.effectTick == 0, 20000));
        h.key("SOFT_RIGHT");
        // The right soft key leaves the map to state 2 with background 203.
        assertTrue(h.waitFor(() -> Host.screenState() == 2 && Backdrop.background == 203, 5000));
    }

    @Test
    public void islandOneLocksAfterItsGateAndItsNodesStartTheirLevels() {
        toMap();
        // Centre on the overview enters world 1, which has five nodes.
        h.key("DPAD_CENTER");
        assertTrue(h.waitFor(() -> LevelMap.currentWorld == 1, 5000));
        settle();
        assertEquals(5, LevelMap.nodeCount);
        press("DPAD_RIGHT");
        press("DPAD_RIGHT");
        press("DPAD_RIGHT");
        assertEquals(3, LevelMap.selectedNode);
        assertTrue(LevelMap.nodeLocked[3]);
        // Node 3 is locked, so centre opens a dialog, and a tap on slot 0 closes it.
        h.key("DPAD_CENTER");
        assertTrue(LevelMap.dialogOpen);
        tap(0);
        assertTrue(h.waitFor(() -> !LevelMap.dialogOpen, 2000));
        int margin = GameCanvas.spriteTable[8].getHeight() / 2;
        h.tap(margin, LevelMap.screenHeight / 2 + 40);
        settle();
        assertEquals(2, LevelMap.selectedNode);
        // The right soft key returns to world 0, and centre enters world 1 again.
        h.key("SOFT_RIGHT");
        assertTrue(h.waitFor(() -> LevelMap.currentWorld == 0, 5000));
        settle();
        h.key("DPAD_CENTER");
        assertTrue(h.waitFor(() -> LevelMap.currentWorld == 1, 5000));
        settle();
        h.key("DPAD_RIGHT");
        settle();
        h.key("DPAD_CENTER");
        // One DPAD_RIGHT and centre start a level with index 1 in the low byte of levelFlags plus
        // bit 0x80000.
        assertTrue(h.waitFor(() -> Host.screenState() >= 4, 5000));
        assertEquals(1 | 0x80000, Level.levelFlags);
    }

    @Test
    public void aNewScoreAnimatesTheNodeAndUnlocksTheBonus() {
        toMap();
        h.key("DPAD_CENTER");
        assertTrue(h.waitFor(() -> LevelMap.currentWorld == 1, 5000));
        settle();
        // Before any score, world 1's saved status for node 4 is 2.
        assertEquals(2, LevelMap.savedStatuses[1][4]);
        h.key("SOFT_RIGHT");
        settle();
        // Set on the overview, so the score is new when world 1 is entered. The dialog then opens,
        // and confirming it runs map state 11. After that, node 0's saved status is 7 and node 4's
        // is 0.
        GameCanvas.levelScores[0] = 4;
        h.key("DPAD_CENTER");
        assertTrue(h.waitFor(() -> LevelMap.dialogOpen, 5000));
        h.key("DPAD_CENTER");
        assertTrue(h.waitFor(() -> Host.mapState() == 11, 5000));
        settle();
        assertEquals(7, LevelMap.savedStatuses[1][0]);
        assertEquals(0, LevelMap.savedStatuses[1][4]);
    }

    @Test
    public void aRisingTierPlaysTheIntroOnce() {
        h = Host.start();
        assertTrue(h.waitFor(() -> Host.screenState() == 2, 20000));
        // Scores of 2 on levels 0, 1, 2, 3 and 5 before the map opens make it start in state 9,
        // with tune 13 and saveInts[3] at 4.
        for (int k : new int[] {0, 1, 2, 3, 5})
            GameCanvas.levelScores[k] = 2;
        for (int i = 0; i < 80 && Host.screenState() != 3; i++)
            h.key(Host.menuScreen() == 15 ? "SOFT_LEFT" : "DPAD_CENTER").waitMs(200);
        assertTrue(h.waitFor(() -> Host.mapState() == 9, 10000));
        assertEquals(4, GameCanvas.saveInts[3]);
        assertEquals(13, GameCanvas.currentTune);
        // The script is let run past step 460 before centre ends it. Back on world 0, introPending
        // is false, so the intro will not play again.
        assertTrue(h.waitFor(() -> LevelMap.scriptStep > 460, 5000));
        h.key("DPAD_CENTER");
        settle();
        assertEquals(0, LevelMap.currentWorld);
        assertFalse(GameCanvas.introPending);
    }
}
