/*
 * Base display class that takes the platform's pointer, size, paint, repeat and show/hide
 * callbacks and passes each to an overridable protected hook, most of them empty here. Key presses
 * and releases go through queueKey, which either dispatches at once or stores a QueuedEvent in
 * keyQueue for a worker thread running EventLoop. serviceEvents and waitUntilReady let a frame
 * loop request a repaint of the J2MEProxy surface and wait for it to finish.
 */
package unnamed;

import midlet.android.J2MEProxy;

import java.util.ArrayList;

/**
 * Canvas that outsources key interrupts to a secondary worker thread.
 */
public class KeyWorkerCanvas extends Displayable
{

    private Thread keyThread;
    boolean active = false;
    boolean paused = false;
    /**
     * Pending QueuedEvent entries; additions are made while holding the list's own lock.
     */
    ArrayList keyQueue;

    protected KeyWorkerCanvas()
    {
        setView(J2MEProxy.surface);
        keyQueue = new ArrayList();
        active = true;
    }

    /**
     * The worker thread is created lazily at the minimum priority.
     */
    private void queueKey(boolean pressed, int keyCode, int delay)
    {
        if (keyThread == null)
        {
            keyThread = new Thread(new EventLoop(this));
            keyThread.setPriority(Thread.MIN_PRIORITY);
            keyThread.setName("Key Worker");
            keyThread.start();
        }
        // Keys are dispatched on the caller's thread when the queue already holds 64 or more
        // entries or when delay <= 0.
        if ((keyQueue.size() >= 64) || (delay <= 0))
        {
            if (pressed)
            {
                dispatchKeyPressed(keyCode);
            }
            else
            {
                dispatchKeyReleased(keyCode);
            }
        }
        else
        {
            synchronized (keyQueue)
            {
                keyQueue.add(new QueuedEvent(pressed, keyCode, delay));
            }
        }
    }

    protected void dispatchKeyPressed(int keyCode)
    {
    }

    @Override
    protected void sizeChanged(int width, int height)
    {
    }

    protected void onPaint(GraphicsCanvas g)
    {
    }

    protected void keyRepeated(int keyCode)
    {
    }

    public final void queueKeyRelease(int keyCode, int delay)
    {
        queueKey(false, keyCode, delay);
    }

    public final void handlePointerPressed(int x, int y)
    {
        onPointerPressed(x, y);
    }

    protected void dispatchKeyReleased(int keyCode)
    {
    }

    protected void onPointerPressed(int x, int y)
    {
    }

    protected void onPointerReleased(int x, int y)
    {
    }

    public void setFullScreenMode(boolean fullScreen)
    {
    }

    public final void handlePointerDragged(int x, int y)
    {
        onPointerDragged(x, y);
    }

    public final void handleSizeChanged(int width, int height)
    {
        System.out.println("size change");
        sizeChanged(width, height);
    }

    public final void handlePointerReleased(int x, int y)
    {
        onPointerReleased(x, y);
    }

    /**
     * Returns the code unchanged, so a key code translates to itself unless a subclass overrides
     * this.
     */
    public int translateKey(int keyCode)
    {
        return keyCode;
    }

    protected void onPointerDragged(int x, int y)
    {
    }

    public final void dispatchKeyRepeated(int keyCode)
    {
        keyRepeated(keyCode);
    }

    public final void queueKeyPress(int keyCode, int delay)
    {
        queueKey(true, keyCode, delay);
    }

    public final void renderFrame(GraphicsCanvas g)
    {
        onPaint(g);
    }

    protected void showNotify()
    {
    }

    protected void hideNotify()
    {
    }

    /**
     * active is set before showNotify runs, and hide() clears it before hideNotify runs.
     */
    public final void show()
    {
        active = true;
        showNotify();
    }

    public final void hide()
    {
        active = false;
        hideNotify();
    }

    public final void serviceEvents()
    {
        J2MEProxy.repaintSurface();
    }

    /**
     * Polls J2MEProxy.isRenderIdle about every 16 ms, yielding first. An interrupt is ignored and
     * polling continues, so this blocks until rendering is idle.
     */
    public final void waitUntilReady()
    {
        while (!J2MEProxy.isRenderIdle())
        {
            try
            {
                Thread.yield();
                Thread.sleep(16L);
            }
            catch (InterruptedException e)
            {
            }
        }
    }
}
