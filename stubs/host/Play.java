package host;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: stands in for a device running the app. Runs the real J2MEProxy under Robolectric and
 * plays the script of -Dscript (steps of Host.step, separated by ';'), printing a line per step
 * with the game's state. -Ddata=DIR keeps the app's saved data (database, files) from one run to
 * the next. mvn -q test -Dtest=Play -Ddata=/tmp/save -Dscript='wait 3000; key DPAD_DOWN; shot /tmp/a.png'
 */
@RunWith(RobolectricTestRunner.class)
public class Play {
   @Test
   public void play() {
      String data = System.getProperty("data", "");
      Host host = Host.start(data.isEmpty() ? null : new File(data));
      System.out.println("play: start | " + host.state());
      try {
         host.run(System.getProperty("script", "wait 3000"));
      } finally {
         host.stop();
      }
   }
}
