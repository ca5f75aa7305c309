package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import c2ma.android.gogoislandrescue.J2MEProxy;

/**
 * Stands in for the device around the app: the launcher that starts the real
 * c2ma.android.gogoislandrescue.J2MEProxy as Android does, the user's keys, taps and drags, the
 * window focus, the screen (shots of the last frame) and the end of the app's process (its threads,
 * players and statics go; its data folder stays). While the game's own threads run, it idles the
 * main looper in step with real time. Used by the tests and by the start (host.Play).
 */
public final class Host {
   static final int TICK_MS = 10;
   static final int KEY_MS = 100;
   static final int STALL_MS = 180000;
   static Host current;

   final ActivityController<J2MEProxy> controller;
   final Activity activity;
   final File saveDir;
   long lastIdle = System.currentTimeMillis();
   boolean stopped;

   private Host(File saveDir) {
      this.saveDir = saveDir;
      Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(RuntimeEnvironment.getApplication(), J2MEProxy.class.getName());
      controller = Robolectric.buildActivity(J2MEProxy.class, launch);
      activity = controller.get();
   }

   public static Host start() {
      return start(null);
   }

   /**
    * Starts the app as after its process ended: every static forgotten, the data of saveDir (if
    * given) in the app's data folder. Returns once the first frame is posted (or after 20 s).
    */
   public static Host start(File saveDir) {
      if (current != null) {
         current.stop();
      }
      busySince = System.currentTimeMillis();
      watch();
      try {
         forget();
         guardExit();
         Sounds.install();
         if (saveDir != null && saveDir.isDirectory()) {
            copyTree(saveDir.toPath(), dataDir());
         }
         Host h = new Host(saveDir);
         current = h;
         h.controller.setup();
         if (!h.waitFor(() -> h.frame() != null, 20000)) {
            System.out.println("host: no frame posted 20 s after the start");
         }
         return h;
      } finally {
         busySince = 0;
      }
   }

   /** When the host began a call that has not returned (0: none); see watch(). */
   static volatile long busySince;
   static Thread watchdog;

   /**
    * A host call that stalls (no step of it for STALL_MS) prints every thread's stack and ends
    * the run, so a test run that hangs ends with a report instead of waiting for ever.
    */
   static void watch() {
      if (watchdog != null) {
         return;
      }
      watchdog = new Thread(() -> {
         while (true) {
            try {
               Thread.sleep(5000);
            } catch (InterruptedException e) {
               return;
            }
            long since = busySince;
            if (since != 0 && System.currentTimeMillis() - since > STALL_MS) {
               System.out.println("host: a host call stalled " + STALL_MS / 1000 + " s; the threads:");
               Thread.getAllStackTraces().forEach((t, stack) -> {
                  System.out.println(t);
                  for (StackTraceElement e : stack) {
                     System.out.println("\tat " + e);
                  }
               });
               System.out.flush();
               try {
                  Thread.sleep(2000); // the test runner passes the report on
               } catch (InterruptedException e) {
                  // ends now
               }
               Runtime.getRuntime().halt(1);
            }
         }
      }, "host watchdog");
      watchdog.setDaemon(true);
      watchdog.start();
   }

   static Path dataDir() {
      return RuntimeEnvironment.getApplication().getDataDir().toPath();
   }

   public Activity activity() {
      return activity;
   }

   /** Steps separated by ';' or new lines. */
   public Host run(String script) {
      for (String s : script.split("[;\n]")) {
         if (!s.trim().isEmpty()) {
            step(s);
         }
      }
      return this;
   }

   public Host step(String line) {
      String[] a = line.trim().split("\\s+");
      try {
         switch (a[0]) {
            case "key":
               key(a[1]);
               break;
            case "tap":
               tap(num(a[1]), num(a[2]));
               break;
            case "drag":
               drag(num(a[1]), num(a[2]), num(a[3]), num(a[4]));
               break;
            case "wait":
               waitMs(num(a[1]));
               break;
            case "focus":
               if (!a[1].matches("on|off")) {
                  throw new IllegalArgumentException("focus on|off: " + line);
               }
               focus(a[1].equals("on"));
               break;
            case "shot":
               shot(new File(a[1]));
               break;
            default:
               throw new IllegalArgumentException("unknown step: " + line);
         }
      } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
         throw new IllegalArgumentException("bad step: " + line, e);
      }
      System.out.println("play: " + line.trim() + " | " + state());
      return this;
   }

   static int num(String s) {
      return Integer.parseInt(s);
   }

   /** A key by its KeyEvent name without KEYCODE_ (DPAD_DOWN, SOFT_LEFT, BACK, 5 ...), pressed and released. */
   public Host key(String name) {
      int code;
      try {
         code = KeyEvent.class.getField("KEYCODE_" + name.toUpperCase()).getInt(null);
      } catch (ReflectiveOperationException e) {
         throw new IllegalArgumentException("no key KEYCODE_" + name);
      }
      long down = SystemClock.uptimeMillis();
      activity.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0));
      settle(KEY_MS);
      activity.dispatchKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
      settle(KEY_MS);
      return this;
   }

   /** Surface pixels, the same as a shot's. */
   public Host tap(int x, int y) {
      touch(MotionEvent.ACTION_DOWN, x, y);
      settle(KEY_MS);
      touch(MotionEvent.ACTION_UP, x, y);
      settle(KEY_MS);
      return this;
   }

   public Host drag(int x1, int y1, int x2, int y2) {
      touch(MotionEvent.ACTION_DOWN, x1, y1);
      waitMs(60);
      for (int i = 1; i <= 10; i++) {
         touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
         waitMs(60);
      }
      touch(MotionEvent.ACTION_UP, x2, y2);
      settle(KEY_MS);
      return this;
   }

   void touch(int action, int x, int y) {
      long t = SystemClock.uptimeMillis();
      MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
      activity.dispatchTouchEvent(e);
      e.recycle();
   }

   public Host focus(boolean on) {
      controller.windowFocusChanged(on);
      idle();
      return this;
   }

   public Host waitMs(int ms) {
      waitFor(() -> false, ms);
      return this;
   }

   /**
    * Waits ms and then, while the game's main loop runs, until it has made two more passes: on a
    * slow machine an input is still handled before the next step.
    */
   Host settle(int ms) {
      long end = System.currentTimeMillis() + ms;
      Object[] last = {get("BoxALCanvas.lastFrameTime")};
      int[] passes = {0};
      waitFor(() -> {
         Object t = get("BoxALCanvas.lastFrameTime");
         if (t != null && !t.equals(last[0])) {
            last[0] = t;
            passes[0]++;
         }
         Thread main = (Thread) get("BoxALCanvas.mainThread");
         return System.currentTimeMillis() >= end && (passes[0] >= 2 || main == null || !main.isAlive());
      }, ms + 5000);
      return this;
   }

   /** Idles the main looper, in step with real time, until cond holds or ms have passed. */
   public boolean waitFor(BooleanSupplier cond, int ms) {
      long end = System.currentTimeMillis() + ms;
      try {
         while (true) {
            busySince = System.currentTimeMillis();
            idle();
            if (cond.getAsBoolean()) {
               return true;
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
               return false;
            }
            try {
               Thread.sleep(Math.min(TICK_MS, left));
            } catch (InterruptedException e) {
               Thread.currentThread().interrupt();
               return false;
            }
         }
      } finally {
         busySince = 0;
      }
   }

   void idle() {
      long now = System.currentTimeMillis();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - lastIdle)));
      lastIdle = now;
   }

   /** A copy of the last frame posted on the game's surface, or null before the first. */
   public Bitmap frame() {
      Object surface = midlet.android.J2MEProxy.surface;
      if (surface == null) {
         return null;
      }
      ShadowBitmapSurfaceView s = Shadow.extract(surface);
      return s.lastFrame();
   }

   /** How many distinct colours the last frame has (0 before the first). */
   public int colours() {
      Bitmap b = frame();
      if (b == null) {
         return 0;
      }
      int[] px = new int[b.getWidth() * b.getHeight()];
      b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
      Set<Integer> seen = new HashSet<>();
      for (int p : px) {
         seen.add(p);
      }
      return seen.size();
   }

   public Host shot(File png) {
      Bitmap b = frame();
      if (b == null) {
         throw new IllegalStateException("no frame posted yet");
      }
      BufferedImage img = new BufferedImage(b.getWidth(), b.getHeight(), BufferedImage.TYPE_INT_ARGB);
      int[] px = new int[b.getWidth() * b.getHeight()];
      b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
      img.setRGB(0, 0, b.getWidth(), b.getHeight(), px, 0, b.getWidth());
      try {
         File dir = png.getAbsoluteFile().getParentFile();
         dir.mkdirs();
         ImageIO.write(img, "png", png);
      } catch (IOException e) {
         throw new IllegalStateException(e);
      }
      return this;
   }

   /** MIDlet.destroy ran: it finished the activity (its System.exit is blocked). */
   public boolean exited() {
      return activity.isFinishing();
   }

   public static int screenState() {
      return intOf("GameCanvas.screenState");
   }

   public static int menuScreen() {
      return intOf("MenuScreen.currentScreen");
   }

   public static int mapState() {
      return intOf("LevelMap.state");
   }

   static int intOf(String name) {
      Object v = get(name);
      return v instanceof Integer ? (Integer) v : -1;
   }

   public String state() {
      return "screen=" + screenState() + " menu=" + menuScreen() + " map=" + mapState()
            + " suspended=" + intOf("GameCanvas.transitionState") + " playing=" + Sounds.playing()
            + (exited() ? " exited" : "");
   }

   /** A static of package unnamed ("GameCanvas.screenState") or a full class name; null if missing. */
   public static Object get(String name) {
      try {
         return field(name).get(null);
      } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
         return null;
      }
   }

   static Field field(String name) throws ReflectiveOperationException {
      int dot = name.lastIndexOf('.');
      String cls = name.substring(0, dot);
      if (cls.indexOf('.') < 0) {
         cls = "unnamed." + cls;
      }
      Field f = Class.forName(cls, true, Host.class.getClassLoader()).getDeclaredField(name.substring(dot + 1));
      f.setAccessible(true);
      return f;
   }

   /**
    * The app's process ends: the game's threads end first (a process's end stops them all at
    * once; left running, they raced the activity's end on the main looper), then the activity is
    * paused, stopped and destroyed, the players end, and its data is copied to saveDir (if given).
    */
   public void stop() {
      if (stopped) {
         return;
      }
      stopped = true;
      current = null;
      busySince = System.currentTimeMillis();
      try {
         Thread main = (Thread) get("BoxALCanvas.mainThread");
         Object canvas = get("BoxALCanvas.instance");
         Thread keys = null;
         if (canvas != null) {
            try {
               Field paused = Class.forName("unnamed.KeyWorkerCanvas", false, Host.class.getClassLoader())
                     .getDeclaredField("paused");
               paused.setAccessible(true);
               paused.set(canvas, true);
               Field kt = paused.getDeclaringClass().getDeclaredField("keyThread");
               kt.setAccessible(true);
               keys = (Thread) kt.get(canvas);
            } catch (ReflectiveOperationException e) {
               System.out.println("host: key thread not found: " + e);
            }
         }
         try {
            field("BoxALCanvas.running").set(null, false);
         } catch (ReflectiveOperationException e) {
            System.out.println("host: main loop not found: " + e);
         }
         for (Thread t : new Thread[] {main, keys}) {
            if (t != null) {
               try {
                  t.join(3000);
               } catch (InterruptedException e) {
                  Thread.currentThread().interrupt();
               }
               if (t.isAlive()) {
                  System.out.println("host: thread " + t.getName() + " did not end");
               }
            }
         }
         endThreads("Trackball");
         try {
            controller.pause().stop().destroy();
         } catch (RuntimeException e) {
            System.out.println("host: activity did not end cleanly: " + e);
         }
         Sounds.releaseAll();
         idle();
         if (saveDir != null) {
            copyTree(dataDir(), saveDir.toPath());
         }
      } finally {
         busySince = 0;
      }
   }

   /** Threads that loop for ever with no way to end them (TrackballRepeater) end with the process. */
   @SuppressWarnings("removal")
   static void endThreads(String name) {
      for (Thread t : Thread.getAllStackTraces().keySet()) {
         if (t.getName().equals(name)) {
            try {
               t.stop();
            } catch (Throwable e) {
               return; // a JVM without Thread.stop: the thread only sleeps
            }
         }
      }
   }

   static void copyTree(Path from, Path to) {
      try (Stream<Path> all = Files.walk(from)) {
         for (Path p : (Iterable<Path>) all::iterator) {
            Path q = to.resolve(from.relativize(p).toString());
            if (Files.isDirectory(p)) {
               Files.createDirectories(q);
            } else {
               Files.copy(p, q, StandardCopyOption.REPLACE_EXISTING);
            }
         }
      } catch (IOException e) {
         throw new IllegalStateException("cannot copy " + from + " to " + to, e);
      }
   }

   /**
    * MIDlet.destroy ends the process with System.exit: under the host that would end the JVM
    * (the test run) silently, so an exit called from unnamed.MIDlet throws a SecurityException
    * instead; the activity is already finishing then (see exited()).
    */
   @SuppressWarnings("removal")
   static void guardExit() {
      if (System.getSecurityManager() != null) {
         return;
      }
      try {
         System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
               for (StackTraceElement e : new Throwable().getStackTrace()) {
                  if (e.getClassName().equals("unnamed.MIDlet")) {
                     System.out.println("host: System.exit(" + status + ") from MIDlet.destroy blocked");
                     throw new SecurityException("System.exit blocked by the host");
                  }
               }
            }
         });
      } catch (UnsupportedOperationException e) {
         System.out.println("host: System.exit cannot be blocked on this JVM (-Djava.security.manager=allow)");
      }
   }

   /**
    * Forgets every static of the app's classes, as a new process would: each class of the app's
    * class folder is loaded afresh in a throw-away loader, its static initializer runs there, and
    * the values it gives are copied into the live class. A value that is an object of an app class
    * cannot be carried over and is kept (told on the console).
    */
   static void forget() {
      ClassLoader live = Host.class.getClassLoader();
      if (appClasses == null) {
         appClasses = appClasses(live);
      }
      Path root = appRoot;
      List<String> names = appClasses;
      Set<String> app = new HashSet<>(names);
      ClassLoader fresh = new ClassLoader(live) {
         @Override
         protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!app.contains(name)) {
               return super.loadClass(name, resolve);
            }
            synchronized (getClassLoadingLock(name)) {
               Class<?> c = findLoadedClass(name);
               if (c == null) {
                  try {
                     byte[] b = Files.readAllBytes(root.resolve(name.replace('.', '/') + ".class"));
                     c = defineClass(name, b, 0, b.length);
                  } catch (IOException e) {
                     throw new ClassNotFoundException(name, e);
                  }
               }
               return c;
            }
         }
      };
      Map<Object, Object> carried = new IdentityHashMap<>();
      for (String name : names) {
         Class<?> l;
         Class<?> f;
         try {
            l = Class.forName(name, false, live);
            f = Class.forName(name, true, fresh);
         } catch (Throwable e) {
            System.out.println("host: statics of " + name + " not reset: " + e);
            continue;
         }
         for (Field lf : l.getDeclaredFields()) {
            int mod = lf.getModifiers();
            if (!Modifier.isStatic(mod) || lf.isSynthetic()) {
               continue;
            }
            try {
               Field ff = f.getDeclaredField(lf.getName());
               ff.setAccessible(true);
               lf.setAccessible(true);
               Object v = ff.get(null);
               if (Modifier.isFinal(mod)) {
                  refill(lf.get(null), v);
                  continue;
               }
               Object c = carry(v, live, fresh, carried);
               if (c == SKIP) {
                  System.out.println("host: " + name + "." + lf.getName() + " kept");
               } else {
                  lf.set(null, c);
               }
            } catch (ReflectiveOperationException | RuntimeException e) {
               System.out.println("host: " + name + "." + lf.getName() + " not reset: " + e);
            }
         }
      }
   }

   static Path appRoot;
   static List<String> appClasses;

   /** The classes of the app's class folder (the one holding J2MEProxy). */
   static List<String> appClasses(ClassLoader live) {
      List<String> names = new ArrayList<>();
      try {
         String me = J2MEProxy.class.getName().replace('.', '/') + ".class";
         Path mine = Path.of(live.getResource(me).toURI());
         Path root = mine.getRoot().resolve(mine.subpath(0, mine.getNameCount() - me.split("/").length));
         try (Stream<Path> all = Files.walk(root)) {
            all.filter(p -> p.toString().endsWith(".class")).forEach(p -> {
               String n = root.relativize(p).toString();
               names.add(n.substring(0, n.length() - 6).replace(File.separatorChar, '.'));
            });
         }
         appRoot = root;
      } catch (Exception e) {
         throw new IllegalStateException("app classes not found", e);
      }
      return names;
   }

   static final Object SKIP = new Object();

   /**
    * The fresh value as the live loader sees it, or SKIP. One fresh array gives one live array,
    * so statics that share an array (MenuScreen.sprites and GameCanvas.spriteTable) still do.
    */
   static Object carry(Object v, ClassLoader live, ClassLoader fresh, Map<Object, Object> carried)
         throws ClassNotFoundException {
      if (v == null) {
         return null;
      }
      if (carried.containsKey(v)) {
         return carried.get(v);
      }
      Class<?> c = v.getClass();
      if (c.isArray() && !c.getComponentType().isPrimitive()) {
         Class<?> comp = c.getComponentType();
         Class<?> liveComp = Class.forName(comp.getName(), false, live);
         Object out = Array.newInstance(liveComp, Array.getLength(v));
         for (int i = 0; i < Array.getLength(v); i++) {
            Object e = carry(Array.get(v, i), live, fresh, carried);
            if (e == SKIP) {
               carried.put(v, SKIP);
               return SKIP;
            }
            Array.set(out, i, e);
         }
         carried.put(v, out);
         return out;
      }
      return c.getClassLoader() == fresh ? SKIP : v;
   }

   /** A final array field keeps its array: its contents are set back. */
   static void refill(Object liveArr, Object freshArr) {
      if (liveArr == null || freshArr == null || !liveArr.getClass().isArray()
            || Array.getLength(liveArr) != Array.getLength(freshArr)) {
         return;
      }
      if (liveArr.getClass().getComponentType().isPrimitive()) {
         System.arraycopy(freshArr, 0, liveArr, 0, Array.getLength(liveArr));
         return;
      }
      for (int i = 0; i < Array.getLength(liveArr); i++) {
         Object le = Array.get(liveArr, i);
         Object fe = Array.get(freshArr, i);
         if (le != null && le.getClass().isArray()) {
            refill(le, fe);
         } else if (fe == null || fe instanceof String) {
            Array.set(liveArr, i, fe);
         }
      }
   }
}
