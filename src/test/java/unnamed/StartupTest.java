/*
 * Robolectric tests of launch, the menus and the data files they load. They drive the app through
 * Host and read statics of GameCore, GameCanvas and MenuScreen. Most tests call toMainMenu, which
 * starts on the temporary folder so the language screen (menu 25) appears, then picks a row,
 * answers the sound question and expects main menu 44. choose walks a menu with DPAD_DOWN and
 * fires. Tests of saving stop the host and call toMainMenu again on the same folder, so only what
 * was stored survives. A few tests call loaders or drawing code directly, using what start-up left
 * in the statics.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;

import host.Host;
import host.Sounds;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start-up, the menus and the data they load, through the real activity. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Host h;

    @After
    public void end() {
        if (h != null)
            h.stop();
    }

    /** From a new start: the language screen (row 0 English, 1 French), the sound question, the main menu. */
    void toMainMenu(int language) {
        h = Host.start(tmp.getRoot());
        // Up to 30 seconds for the logo and loading before the language screen shows.
        assertTrue(h.waitFor(() -> Host.menuScreen() == 25, 30000));
        for (int i = 0; i < language; i++)
            h.key("DPAD_DOWN");
        // Centre takes the language row and the left soft key answers the sound question.
        h.key("DPAD_CENTER").key("SOFT_LEFT");
        assertEquals(44, Host.menuScreen());
    }

    /** Moves the selection down to row i of the current menu and fires it. */
    void choose(int i) {
        // At most 10 presses; if row i is never reached, the key still fires on whichever row is
        // selected.
        for (int k = 0; k < 10 && MenuScreen.selectedIndex != i; k++)
            h.key("DPAD_DOWN");
        h.key("DPAD_CENTER");
    }

    @Test
    public void launchShowsTheLogoThenTheMainMenuWithMusic() {
        h = Host.start();
        // The logo: C2M_logo.png's dark blue in the middle of the screen.
        assertTrue(h.waitFor(() -> {
            // Samples the pixel 20 px above the centre. A blue byte over 0x70 with a red byte
            // under 0x40 counts as the logo.
            int c = h.frame().getPixel(h.frame().getWidth() / 2, h.frame().getHeight() / 2 - 20);
            return (c & 0xFF) > 0x70 && (c >> 16 & 0xFF) < 0x40;
        }, 5000));
        // This first host only checks the logo; toMainMenu starts a new one on the temporary
        // folder.
        h.stop();
        toMainMenu(0);
        // After English is chosen, word 17 is "Play", sprites 132 and 201 are loaded, tune 0 is
        // set and a sound starts within 3 seconds.
        assertEquals("Play", GameCore.getWord(17));
        assertNotNull(GameCanvas.spriteTable[132]);
        assertNotNull(GameCanvas.spriteTable[201]);
        assertEquals(0, GameCanvas.currentTune);
        assertTrue(h.waitFor(() -> Sounds.playing() > 0, 3000));
        assertTrue(h.colours() > 30);
    }

    @Test
    public void languageIsChosenAtFirstLaunchAndFromOptions() {
        toMainMenu(1);
        // Row 1 gives locale 1, and word 17 becomes "Jouer".
        assertEquals(1, GameCore.localeIndex);
        assertEquals("Jouer", GameCore.getWord(17));
        // Options is row 1 and row 4 there goes back to the language screen. Centre on that screen
        // returns to locale 0.
        choose(1);
        choose(4);
        assertEquals(25, Host.menuScreen());
        h.key("DPAD_CENTER");
        assertEquals(0, GameCore.localeIndex);
        assertEquals("Play", GameCore.getWord(17));
    }

    /** A clip plays again after its player is reset, and closing it stops it. */
    @Test
    public void soundPlaysAgainAfterAResetAndStopsWhenClosed() throws Exception {
        toMainMenu(0);
        // A MIDI player opened on the first sound file through the proxy's resource stream.
        Player clip = ResourceLoader.createPlayer(midlet.android.J2MEProxy.openResourceStream("/" + GameCore.soundFiles[0]), "audio/midi");
        int before = Sounds.playing();
        // prefetch then deallocate resets the player. start must still add one playing sound, and
        // close must take it away.
        clip.prefetch();
        clip.deallocate();
        clip.start();
        assertEquals(before + 1, Sounds.playing());
        clip.close();
        assertEquals(before, Sounds.playing());
    }

    @Test
    public void optionsSlidersAndVibrationAreSaved() {
        toMainMenu(0);
        choose(1);
        assertEquals(2, Host.menuScreen());
        // Grabs the first slider at its current value, 45 px below its row, and drags it 52 px
        // left, which leaves music volume at 50.
        int x = MenuScreen.optionRowX0 + MenuScreen.sliderValue1, y = MenuScreen.sliderRowY1 + 45;
        h.drag(x, y, x - 52, y);
        assertEquals(50, GameCanvas.musicVolume);
        // A tap on the vibration icon sets saveInts[2] to 0.
        h.tap(MenuScreen.iconRowX + 12, MenuScreen.vibrationRowY + 12);
        assertEquals(0, GameCanvas.saveInts[2]);
        // The back button: leaving by touch stores the volumes.
        h.tap(MenuScreen.screenWidth - 40, MenuScreen.screenHeight - 25);
        assertEquals(0, Host.menuScreen());
        // The volume is stored in saveInts[4], and the restart shows both values came back from
        // storage.
        assertEquals(50, GameCanvas.saveInts[4]);
        h.stop();
        toMainMenu(0);
        assertEquals(50, GameCanvas.musicVolume);
        assertEquals(0, GameCanvas.saveInts[2]);
    }

    @Test
    public void helpCreditsAndAboutShowTextAndGoBack() {
        toMainMenu(0);
        // Row 2 opens a submenu. Its row 0 is screen 9, a scrolling text where DPAD_DOWN moves
        // scrollTop.
        choose(2);
        choose(0);
        assertEquals(9, Host.menuScreen());
        assertTrue(MenuScreen.scrollMode && MenuScreen.showArrows);
        h.key("DPAD_DOWN");
        assertTrue(MenuScreen.scrollTop > 0);
        h.key("SOFT_RIGHT");
        choose(3);
        assertEquals(12, Host.menuScreen());
        assertTrue(MenuScreen.itemCount > 1);
        // Each right soft key backs out one menu. After two of them, choose(3) reaches screen 5
        // rather than 12.
        h.key("SOFT_RIGHT").key("SOFT_RIGHT");
        choose(3);
        assertEquals(5, Host.menuScreen());
        assertEquals("Throw and Rescue", GameCanvas.appName);
        assertTrue(MenuScreen.itemCount > 3);
        h.key("SOFT_RIGHT");
        assertEquals(0, Host.menuScreen());
    }

    @Test
    public void resetProgressIsSaved() {
        toMainMenu(0);
        // The score is saved first. Options row 3 (screen 8) confirmed with the left soft key then
        // resets it, and the restart shows the 0 was saved.
        GameCanvas.levelScores[3] = 4;
        GameCanvas.saveGameData();
        choose(1);
        choose(3);
        assertEquals(8, Host.menuScreen());
        h.key("SOFT_LEFT");
        assertEquals(0, GameCanvas.levelScores[3]);
        h.stop();
        toMainMenu(0);
        assertEquals(0, GameCanvas.levelScores[3]);
    }

    @Test
    public void exitEndsTheApp() {
        toMainMenu(0);
        // Row 5 and the left soft key lead to screen state 1, where the right soft key ends the
        // app.
        choose(5);
        h.key("SOFT_LEFT");
        assertEquals(1, Host.screenState());
        h.key("SOFT_RIGHT");
        assertTrue(h.waitFor(h::exited, 3000));
    }

    @Test
    public void buyOpensTheShopLink() {
        toMainMenu(0);
        // Row 4 opens screen 16. The left soft key ends the app and starts a view intent, read
        // back from the shadow activity.
        choose(4);
        assertEquals(16, Host.menuScreen());
        h.key("SOFT_LEFT");
        assertTrue(h.waitFor(h::exited, 3000));
        Intent shop = shadowOf(h.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("http://localhost/buy", shop.getDataString());
    }

    @Test
    public void missingLanguageAndDataFilesFailWithoutHanging() throws Exception {
        h = Host.start();
        assertTrue(h.waitFor(() -> Host.menuScreen() == 25, 30000));
        // A first load of words from a missing file leaves only the built-in ones.
        GameCore.babbleData = null;
        GameCore.babbleStream = null;
        // Both word fields are cleared first, so the load starts from nothing.
        GameCore.initBabble("/missing", null, 0);
        assertNull(GameCore.getWord(17));
        assertEquals("Back", GameCore.getWord(3));
        // A read of a missing data file fails.
        GameCore.closeStream();
        // The data file name is set by reflection to point at a file that does not exist.
        java.lang.reflect.Field base = GameCore.class.getDeclaredField("dataFileBase");
        base.setAccessible(true);
        base.set(null, "/missing");
        GameCore.fillBuffer();
        Throwable[] failed = {null};
        // The read runs on a daemon thread joined for 5 seconds, so a read that waits forever
        // fails the test instead of hanging it. failed[0] carries the thrown error out of the
        // lambda.
        Thread read = new Thread(() -> {
            try {
                GameCore.readFully(new byte[4]);
            } catch (Throwable t) {
                failed[0] = t;
            }
        });
        read.setDaemon(true);
        read.start();
        read.join(5000);
        assertFalse(read.isAlive());
        assertNotNull(failed[0]);
    }

    @Test
    public void aHorizontalMenuSlideEnds() {
        toMainMenu(0);
        // Forcing horizontalMode makes DPAD_RIGHT select row 1 and start a slide. The slide must
        // come to rest with slideDirection and slideTimer both back at 0 within 3 seconds.
        MenuScreen.horizontalMode = true;
        h.key("DPAD_RIGHT");
        assertEquals(1, MenuScreen.selectedIndex);
        assertTrue(h.waitFor(() -> MenuScreen.slideDirection == 0 && MenuScreen.slideTimer == 0, 3000));
    }

    /** Text with a line break, code 255 and a wrap box, and a sprite tinted with mode 0x80, once the game has ended. */
    @Test
    public void textAndTintedSpritesDraw() {
        h = Host.start();
        assertTrue(h.waitFor(() -> Host.screenState() >= 2, 30000));
        // The host is stopped before drawing; the font and sprite tables filled during start-up
        // are still used below.
        h.stop();
        BitmapFont font = GameCanvas.fontTable[0];
        Bitmap b = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
        GraphicsCanvas g = new GraphicsCanvas(b);
        font.drawOffsetBytes(g, font.encodeString("Go\nOn"), 120, 10, 17, null, 0, 0);
        font.measureWidth(new byte[] {0, 0, 0, 0, (byte) 255});
        font.drawString(g, "Play", 120, 10, 100, 17);
        // After the text calls, including the wrap box, the clip must again cover the whole
        // 240x320 bitmap.
        assertEquals(240, g.getClipWidth());
        assertEquals(320, g.getClipHeight());
        // Cleared to transparent, so any pixel with alpha 0xFF afterwards came from the sprite.
        b.eraseColor(0);
        // Page 8 is loaded with mode 0x80, given a transform and finished before it is drawn at
        // the centre.
        PageCache page = PageCache.loadPage(8, 0x80);
        page.setTransform(255, 0, 0, 255, 0);
        page.finishLoad();
        page.drawPageAt(g, 120, 160, 0, 0);
        int[] px = new int[240 * 320];
        b.getPixels(px, 0, 240, 0, 0, 240, 320);
        // The unsigned shift leaves only the alpha byte, without the sign bit spreading.
        assertTrue(java.util.Arrays.stream(px).anyMatch(c -> c >>> 24 == 0xFF));
    }
}
