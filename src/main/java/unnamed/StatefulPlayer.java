/*
 * Abstract player base that keeps one numeric state and changes it only through setState, which
 * calls the subclass hooks each from-to pair needs and then stores the new state. The public
 * lifecycle methods map onto target states: realize to 200, prefetch and stop to 300, start to
 * 400, deallocate to 200 or 100, and close to 0. start, stop and close then send listeners an
 * event string. A hook failure becomes a MediaException and leaves the state unchanged; once the
 * state is 0, every other change throws. A new player starts at 100.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public abstract class StatefulPlayer implements Player
{
    private List listeners = new ArrayList();
    // state codes: 0 closed, 300 stopped, 400 started
    private int state = 100;
    /**
     * Set only through setLoopCount, which rejects 0 and accepts any other value, including
     * negatives.
     */
    protected int loopCount = 1;

    private final void setState(int newState) throws MediaException
    {
        int oldState = state;

        // nothing to do when the state is unchanged
        if(newState == oldState)
        {
            return;
        }

        // a closed player cannot change state
        if(oldState == 0)
        {
            throw new MediaException("Player is closed");
        }
        try
        {
            // Entering 0 runs doClose. After that, any change to a different state throws.
            switch(newState)
            {
            case 0:
                // Closing runs only doClose from any state, including 400, without doStop or
                // doDeallocate.
                doClose();
                break;

            case 100:
            {
                switch(oldState)
                {
                // Going down to 100 releases resources with doDeallocate when coming from 200 or
                // 300.
                case 200:
                    doDeallocate();
                    break;

                case 300:
                    doDeallocate();
                    break;

                case 400:
                    // Leaving 400 always runs doStop before doDeallocate.
                    doStop();
                    doDeallocate();
                    break;
                }

                break;
            }

            case 200:
            {
                switch(oldState)
                {
                // For example, realize() on a new player runs doRealize and moves from 100 to 200;
                // from 300 or 400, moving to 200 deallocates instead.
                case 100:
                    doRealize();
                    break;

                case 300:
                    doDeallocate();
                    break;

                case 400:
                    doStop();
                    doDeallocate();
                    break;
                }

                break;
            }

            case 300:
            {
                switch(oldState)
                {
                // From 100, a stop or prefetch realizes and prefetches first; from 400 it only
                // stops.
                case 100:
                    doRealize();
                    doPrefetch();
                    break;

                case 200:
                    doPrefetch();
                    break;

                case 400:
                    doStop();
                    break;
                }
                break;
            }

            case 400:
            {
                switch(oldState)
                {
                // Starting from 100 passes through doRealize and doPrefetch before doStart.
                case 100:
                    doRealize();
                    doPrefetch();
                    doStart();
                    break;

                case 200:
                    doPrefetch();
                    doStart();
                    break;

                case 300:
                    doStart();
                    break;
                }
                break;
            }
            }
        }
        catch(Exception err)
        {
            // Only the message of a hook's exception is kept, and the state stays as it was.
            throw new MediaException(err.getMessage());
        }
        // Reached only when every hook has returned normally.
        state = newState;

    }

    @Override
    public final void close()
    {

        // Errors are printed, not thrown. A second close finds the state already 0, returns early,
        // and fires "closed" again.
        try
        {
            setState(0);
            notifyListeners("closed");
        }
        catch(MediaException err)
        {
            err.printStackTrace();
        }

    }

    @Override
    public void setLoopCount(int count)
    {
        if(count == 0)
        {
            throw new IllegalArgumentException("Cannot loop 0 times");
        }
        this.loopCount = count;
    }

    protected void notifyListeners(String event)
    {
        for(Object listener : listeners)
        {
            ((EventListener)listener).onEvent(this, event, null);
        }
    }

    @Override
    public final void stop() throws MediaException
    {
        // On a new player this runs doRealize and doPrefetch to reach 300 before firing "stopped".
        setState(300);
        notifyListeners("stopped");
    }

    protected abstract void doClose();

    @Override
    public Control getControl(String controlType)
    {
        return null;
    }

    @Override
    public final void deallocate()
    {
        try
        {
            // From 300 it steps back only to 200. From any other state it goes to 100; from 400
            // that means doStop, then doDeallocate. On a closed player the exception is printed.
            if(this.state == 300)
            {
                setState(200);
            }
            else
            {
                setState(100);
            }
        }
        catch(MediaException err)
        {
            err.printStackTrace();
        }
    }

    @Override
    public final void prefetch() throws MediaException
    {
        // Reaches the same state as stop() but fires no event.
        setState(300);
    }

    protected abstract void doRealize();

    protected abstract void doPrefetch();

    protected abstract void doDeallocate();

    @Override
    public final void realize() throws MediaException
    {
        setState(200);
    }

    @Override
    public final void start() throws MediaException
    {
        // Listeners hear "started" only after the transition succeeds; a throwing hook skips the
        // event.
        setState(400);

        notifyListeners("started");
    }

    protected abstract void doStart();

    protected abstract void doStop();

}
