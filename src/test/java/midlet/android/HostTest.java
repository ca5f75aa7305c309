/*
 * Robolectric tests that run the app through the Host harness and reach into package unnamed by
 * reflection. Most tests start a Host and wait for screen state 2. They then read statics through
 * Host.get or change them with the set and call helpers. The @After method stops any host still
 * running, so each test starts from a fresh host. serve runs without a host: it replaces
 * J2MEProxy.instance so every resource read comes from one byte array in short chunks, which lets
 * the config and data loaders be driven directly.
 */
package midlet.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Bitmap;

import host.Host;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import unnamed.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HostTest {
   /**
    * Left null by tests that only use serve, which is why end() checks it before stopping.
    */
   Host host;

   @After
   public void end() {
      if (host != null) {
         host.stop();
      }
   }

   /** Waits for the menus (state 2), after start-up loading. */
   void toMenus() {
      // waitFor polls the condition for up to 30000 ms; the host's state goes into the message so
      // a timeout shows where start-up stopped.
      assertTrue("menus reached: " + host.state(), host.waitFor(() -> Host.screenState() == 2, 30000));
   }

   /** Sets a static of package unnamed ("GameCore.leftText"). */
   static void set(String name, Object value) throws Exception {
      // The text before the first dot names the class and the rest names the field:
      // "GameCore.leftText" gives unnamed.GameCore and leftText. A name with no dot makes indexOf
      // return -1, and substring(0, -1) throws.
      int dot = name.indexOf('.');
      Field f = Class.forName("unnamed." + name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
      f.setAccessible(true);
      // Passing null as the target only works because the field is static.
      f.set(null, value);
   }

   /** Calls a static method of package unnamed ("BoxALMidlet.loadConfig") that takes no arguments. */
   static Object call(String name) throws Exception {
      int dot = name.indexOf('.');
      Method m = Class.forName("unnamed." + name.substring(0, dot)).getDeclaredMethod(name.substring(dot + 1));
      m.setAccessible(true);
      // A null target only works for a static method; a void method returns null here.
      return m.invoke(null);
   }

   /** With no host: every resource file of the app reads as data, at most 100 bytes a read. */
   static void serve(byte[] data) {
      // A new Resources built on the application's assets, metrics and configuration, with only
      // two methods overridden.
      Resources app = RuntimeEnvironment.getApplication().getResources();
      Resources res = new Resources(app.getAssets(), app.getDisplayMetrics(), app.getConfiguration()) {
         @Override
         public int getIdentifier(String name, String type, String pkg) {
            // Every name resolves to id 1, so any file the app looks up is found.
            return 1;
         }

         @Override
         public InputStream openRawResource(int id) {
            // A new stream on each open, so every file read starts again at byte 0 of data.
            return new ByteArrayInputStream(data) {
               @Override
               public synchronized int read(byte[] b, int off, int len) {
                  // Caps every read at 100 bytes, so a loader that expects one read to fill its
                  // buffer gets short reads and has to loop.
                  return super.read(b, off, Math.min(len, 100));
               }

               @Override
               public synchronized int available() {
                  // Reporting 0 means no code can size a buffer from available().
                  return 0;
               }
            };
         }
      };
      // The replaced static stays in effect for every later resource lookup in this JVM until
      // something sets it again.
      J2MEProxy.instance = new J2MEProxy() {
         @Override
         public Resources getResources() {
            return res;
         }
      };
   }

   @Test
   public void proxyLoadsTheMidletAndFirstPaintMakesTheEngine() {
      host = Host.start();
      Object midlet = Host.get("midlet.android.J2MEProxy.midlet");
      assertEquals("unnamed.BoxALMidlet", midlet.getClass().getName());
      assertSame(midlet, Host.get("BoxALMidlet.instance"));
      // a /boxal.inf that cannot be read calls destroyApp, which asks for a reload
      assertEquals(false, Host.get("BoxALMidlet.needsReload"));
      // The engine object only appears after the first paint, so it is polled for up to 10
      // seconds.
      assertTrue(host.waitFor(() -> Host.get("BoxALCanvas.game") != null, 10000));
      assertEquals(false, Host.get("BoxALCanvas.firstPaint"));
      assertEquals("unnamed.GameCanvas", Host.get("BoxALCanvas.game").getClass().getName());
   }

   @Test
   public void screenShowsTheGame() {
      host = Host.start();
      toMenus();
      // One second lets frames be drawn before the colours are counted; more than one distinct
      // colour means more than a plain fill reached the screen.
      host.waitMs(1000);
      assertTrue("colours: " + host.colours(), host.colours() > 1);
      // the system font's line height (soft keys without their tile image)
      assertTrue(unnamed.Font.getFont(32, 1, 8).getHeight() > 14);
   }

   @Test
   public void losingFocusSuspendsAndAKeyResumes() {
      host = Host.start();
      toMenus();
      host.step("focus off").step("wait 500");
      // After focus is lost the canvas reports transitionState 1. Regaining focus alone leaves it
      // at 1, and only a key press brings it back to 0.
      assertEquals(1, Host.get("GameCanvas.transitionState"));
      host.step("focus on").step("wait 500");
      assertEquals(1, Host.get("GameCanvas.transitionState"));
      host.step("key DPAD_CENTER").step("wait 300");
      assertEquals(0, Host.get("GameCanvas.transitionState"));
   }

   @Test
   public void progressSurvivesRestarts() throws Exception {
      host = Host.start(); // a run that saves nothing (start-up writes only the save header)
      toMenus();
      host.stop();
      host = Host.start(); // a run that saves a level's score
      toMenus();
      // This is the live static array, so writing index 5 changes the game's state before it is
      // saved.
      int[] scores = (int[]) Host.get("GameCanvas.levelScores");
      assertEquals(0, scores[5]);
      scores[5] = 3;
      // saveGameData is looked up with getDeclaredMethod and made accessible before a static
      // invoke.
      Method save = Class.forName("unnamed.GameCanvas").getDeclaredMethod("saveGameData");
      save.setAccessible(true);
      save.invoke(null);
      host.stop();
      // The third start only has storage to go on, so reading 3 at index 5 shows the score went
      // through the save.
      host = Host.start();
      toMenus();
      assertEquals(3, ((int[]) Host.get("GameCanvas.levelScores"))[5]);
      // a record store's own error comes through, and the store still works
      RecordStore store = RecordStore.open("check", true);
      int id = store.addRecord(new byte[] { 7 }, 0, 1);
      // Writing 3 bytes from a 2-byte array must raise the array error itself, and afterwards the
      // record still holds its old byte 7.
      assertThrows(ArrayIndexOutOfBoundsException.class, () -> store.setRecord(id, new byte[2], 0, 3));
      assertEquals(7, store.getRecord(id)[0]);
   }

   @Test
   public void settingsLinesLoadWhateverTheirLength() throws Exception {
      // a line with no comma, a key table with one pair of 19, line 65 with no second sound mode
      serve("11\n41,1:2\n65,2\n131,3\n".getBytes());
      // Each later assert checks a field set from one of the served lines, so a line dropped for
      // its length would show up as a wrong value.
      assertEquals(true, call("BoxALMidlet.loadConfig"));
      assertEquals(true, Host.get("BoxALMidlet.skipHostPauseAndResume"));
      assertEquals(-999, ((int[][]) Host.get("BoxALMidlet.customKeyCodes"))[1][0]);
      assertEquals(true, Host.get("BoxALMidlet.useSoundThread"));
   }

   @Test
   public void dataFilesReadInShortPiecesLoadWhole() throws Exception {
      // Bytes 0 and 1 hold 3000 low byte first (0xB8, 0x0B) and byte 2 stays 0. From byte 3 on,
      // each byte is its own index cut to 8 bits, so a chunk put in the wrong place breaks the
      // comparison.
      byte[] data = new byte[3000];
      for (int i = 3; i < data.length; i++) {
         data[i] = (byte) i;
      }
      data[0] = (byte) 3000;
      data[1] = (byte) (3000 >> 8);
      serve(data);
      set("GameCore.dataFileBase", "/res.dat");
      call("GameCore.closeStream"); // paged, as this port reads it
      // fillBuffer reopens the served file. readFully then has to put 30 capped reads of 100 bytes
      // together to fill 3000.
      call("GameCore.fillBuffer");
      byte[] paged = new byte[3000];
      // readFully is found with getMethod, so it must be public.
      Class.forName("unnamed.GameCore").getMethod("readFully", byte[].class).invoke(null, paged);
      assertArrayEquals(data, paged);
      set("GameCore.streamBufferOnly", true);
      set("GameCore.dataBytes", null);
      // With streamBufferOnly set and dataBytes cleared, fillBuffer must bring the whole file into
      // dataBytes in one piece, despite the same 100-byte reads.
      call("GameCore.fillBuffer");
      assertArrayEquals(data, (byte[]) Host.get("GameCore.dataBytes"));
   }

   @Test
   public void aPaintBeforeTheEngineExistsDrawsNoGame() throws Exception {
      host = Host.start();
      toMenus();
      Object game = Host.get("BoxALCanvas.game");
      Object canvas = Host.get("BoxALCanvas.instance");
      Class<?> gc = Class.forName("unnamed.GraphicsCanvas");
      // A 240x320 RGB_565 bitmap wrapped in the engine's graphics class, so onPaint can be called
      // directly on the test thread.
      Object g = gc.getConstructor(Bitmap.class).newInstance(Bitmap.createBitmap(240, 320, Bitmap.Config.RGB_565));
      // The main loop waits at its next paint while the surface is held.
      synchronized (J2MEProxy.surface.holder) {
         Thread loop = (Thread) Host.get("BoxALCanvas.mainThread");
         // Spins until the main loop is BLOCKED on the holder's monitor, so it cannot run while
         // game is null.
         while (loop.getState() != Thread.State.BLOCKED) {
            Thread.sleep(5);
         }
         set("BoxALMidlet.checkOrientation", true);
         set("BoxALCanvas.game", null);
         try {
            // With game null and checkOrientation set, onPaint must return normally; any exception
            // it threw would come out of invoke and fail the test.
            canvas.getClass().getMethod("onPaint", gc).invoke(canvas, g);
         } finally {
            set("BoxALCanvas.game", game);
         }
      }
   }

   @Test
   public void softKeyBarOverATileIsDrawn() throws Exception {
      host = Host.start();
      toMenus();
      set("GameCore.softMenu", ((Object[]) Host.get("GameCanvas.spriteTable"))[132]);
      set("GameCore.leftText", "Back");
      // the main loop still makes passes once it draws the bar
      host.waitMs(300);
      // Two frame times read 300 ms apart must differ, which shows the loop kept running after the
      // bar with sprite 132 and the "Back" text was set.
      Object t = Host.get("BoxALCanvas.lastFrameTime");
      host.waitMs(300);
      assertNotEquals(t, Host.get("BoxALCanvas.lastFrameTime"));
   }
}
