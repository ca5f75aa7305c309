/*
 * Holds sound arguments so GameCore.startSound can run later as a Runnable.
 */
package unnamed;

public class DeferredCall implements Runnable {
    int soundIndex;
    boolean isTune;
    int loopCount;

    @Override
    public void run() {
        GameCore.startSound(soundIndex, loopCount, isTune);
    }

}
