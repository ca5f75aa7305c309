/*
 * Plays audio through Android's MediaPlayer by first caching the input bytes to a private file
 * named by their CRC-32 and an extension chosen from the MIME type. The overridden lifecycle hooks
 * map onto MediaPlayer calls: realize resets and sets the data source, prefetch prepares, start
 * plays, stop pauses and rewinds, deallocate re-realizes, and close releases the player. The
 * completion callback reports end of media and replays while loops remain.
 */
package unnamed;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import midlet.android.J2MEProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SoundPlayer extends StatefulPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    private MediaPlayer player;
    private String cacheName;
    private File cacheFile;

    public SoundPlayer(InputStream in, String type) throws IOException, MediaException {
        byte[] data = J2MEProxy.readAll(in, 4096);
        int crc = J2MEProxy.crc32(data);
        String ext = null;

        // Unrecognized MIME types throw MediaException, and a null type throws
        // NullPointerException on the first comparison.
        if (type.equals("audio/x-mid") || type.equals("audio/x-midi") || type.equals("audio/midi")) {
            ext = ".midi"; //NON-NLS
        } else if (type.equals("audio/x-wav")) {
            ext = ".wav"; //NON-NLS
        } else if (type.equals("audio/mpeg")) {
            ext = ".mp3"; //NON-NLS
        } else if (type.equals("audio/ogg")) {
            ext = ".ogg"; //NON-NLS
        }

        if (ext == null) {
            throw new MediaException("Unknow mime type " + type); //NON-NLS
        }

        // Identical audio bytes give the same CRC and so the same name, so an existing cache file
        // is reused rather than rewritten. For example, a CRC of 12345 with audio/x-wav gives
        // 12345.wav.
        cacheName = crc + ext;
        cacheFile = J2MEProxy.instance.getFileStreamPath(cacheName);

        if (!cacheFile.exists()) {
            writeCacheFile(cacheFile, data);
        }

        player = new MediaPlayer();
        player.setVolume(1.0f, 1.0f);
    }

    private void writeCacheFile(File file, byte[] data) throws IOException {
        // With empty data no file is written and cacheFile becomes null, so doRealize later
        // returns without giving the player a data source.
        if (data == null || data.length == 0) {
            Log.w("SoundPlayer()", "Audio file is 0 length " + data); //NON-NLS
            cacheFile = null;
            return;
        }

        Log.i("SoundPlayer.writeCacheFile()", "Caching " + cacheName); //NON-NLS

        FileOutputStream out = J2MEProxy.instance.openFileOutput(cacheName, Context.MODE_PRIVATE);
        // If writing fails, the partial file is deleted and the error is rethrown, and the stream
        // is closed either way.
        try {
            out.write(data);
        } catch (IOException e) {
            file.delete();
            throw e;
        } finally {
            out.close();
        }
        file.deleteOnExit();
    }

    public void setVolume(float volume) {
        System.out.println("sound volume " + volume + " :" + cacheFile); //NON-NLS
        player.setVolume(volume, volume);
    }

    @Override
    protected void doClose() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public Control getControl(String controlType) {
        // A closed player offers no controls. Asking for a volume control notifies listeners of
        // volumeChanged before returning a new VolumeSetter.
        if (player == null) {
            return null;
        } else if (controlType.endsWith("VolumeControl")) { //NON-NLS
            notifyListeners("volumeChanged");
            return new VolumeSetter(this);
        }
        
        return super.getControl(controlType);
    }

    @Override
    protected void doRealize() {
        try {

            // A deallocated player is reset here before it gets its data source again.
            player.reset();
            if (cacheFile == null) {
                return;
            }

            player.setOnCompletionListener(this);
            player.setOnPreparedListener(this);

            player.setDataSource(cacheFile.getAbsolutePath());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void doPrefetch() {
        try {
            player.prepare();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void doDeallocate() {
        // Deallocating returns to the realized state by resetting and setting the data source
        // again, so a later prefetch must prepare the player anew.
        if (player != null) {
            doRealize();
        }
    }

    @Override
    protected void doStart() {
        if (player != null) {
            player.start();
        }
    }

    @Override
    protected void doStop() {
        // Pausing and seeking to 0 makes a later start play from the beginning.
        if (player != null) {
            player.pause();
            player.seekTo(0);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        notifyListeners("endOfMedia");

        // -1 loops forever
        if (loopCount > 1 || loopCount == -1) {
            if (loopCount != -1) {
                loopCount--;
            }
            mp.seekTo(0);
            mp.start();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
    }
}
