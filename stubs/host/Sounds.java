package host;

import android.media.MediaPlayer;

import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the device's media decoder behind android.media.MediaPlayer: Robolectric's player
 * refuses a data source it has no media info for. Every clip file unnamed.SoundPlayer writes gets
 * a clip of CLIP_MS, so players prepare, start, complete (SoundPlayer loops by restarting), pause
 * and seek, and a call the player's state does not allow fails as on a device. Players are kept so
 * that stop() can end them with the app.
 */
public final class Sounds {
   static final int CLIP_MS = 2000;
   static final List<MediaPlayer> players = new ArrayList<>();

   private Sounds() {
   }

   static void install() {
      ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(CLIP_MS, 0));
      ShadowMediaPlayer.setCreateListener((player, shadow) -> {
         shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
         synchronized (players) {
            players.add(player);
         }
      });
   }

   /** Releases every player the app made, as when its process ends. */
   static void releaseAll() {
      synchronized (players) {
         for (MediaPlayer p : players) {
            try {
               p.release();
            } catch (RuntimeException e) {
               // already released
            }
         }
         players.clear();
      }
   }

   /** How many players are playing now. */
   public static int playing() {
      int n = 0;
      synchronized (players) {
         for (MediaPlayer p : players) {
            try {
               if (p.isPlaying()) {
                  n++;
               }
            } catch (RuntimeException e) {
               // released
            }
         }
      }
      return n;
   }
}
