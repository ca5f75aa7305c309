package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Player lifecycle kept as a state code. Each transition runs the hooks needed to get from the old
 * state to the new one. The initial state is 100.
 */
public abstract class StatefulPlayer implements Actor
{
    private List listeners = new ArrayList();
    // state codes: 0 closed, 300 stopped, 400 started
    private int state = 100;
    protected int loopCount = 1;

    private final void setState2(int newState) throws StoreException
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
            throw new StoreException("Player is closed");
        }
        try
        {
            // Entering 0 runs doRealize. After that, any change to a different state throws.
            switch(newState)
            {
            case 0:
                doRealize();
                break;

            case 100:
            {
                switch(oldState)
                {
                case 200:
                    doClose();
                    break;

                case 300:
                    doClose();
                    break;

                case 400:
                    // Leaving 400 always stops the device before closing.
                    doStopDevice();
                    doClose();
                    break;
                }

                break;
            }

            case 200:
            {
                switch(oldState)
                {
                case 100:
                    doPrefetch();
                    break;

                case 300:
                    doClose();
                    break;

                case 400:
                    doStopDevice();
                    doClose();
                    break;
                }

                break;
            }

            case 300:
            {
                switch(oldState)
                {
                case 100:
                    doPrefetch();
                    doPause();
                    break;

                case 200:
                    doPause();
                    break;

                case 400:
                    doStopDevice();
                    break;
                }
                break;
            }

            case 400:
            {
                switch(oldState)
                {
                // Starting from 100 passes through prefetch and pause before doStop.
                case 100:
                    doPrefetch();
                    doPause();
                    doStop();
                    break;

                case 200:
                    doPause();
                    doStop();
                    break;

                case 300:
                    doStop();
                    break;
                }
                break;
            }
            }
        }
        catch(Exception err)
        {
            // Only the message of a hook's exception is kept, and the state stays as it was.
            throw new StoreException(err.getMessage());
        }
        state = newState;

    }

    @Override
    public final void update()
    {

        try
        {
            // Errors are printed, not thrown. The "closed" event fires even if the player was
            // already at 0.
            setState2(0);
            notifyListeners("closed");
        }
        catch(StoreException err)
        {
            err.printStackTrace();
        }

    }

    @Override
    public void setState(int count)
    {
        // Negative counts are accepted. Only 0 is rejected.
        if(count == 0)
        {
            throw new IllegalArgumentException("Cannot loop 0 times");
        }
        this.loopCount = count;
    }

    protected void notifyListeners(String aspect)
    {
        // Every listener must be an EventListener, or the cast throws.
        for(Object listen : listeners)
        {
            ((EventListener)listen).onEvent(this, aspect, null);
        }
    }

    @Override
    public final void load() throws StoreException
    {
        setState2(300);
        notifyListeners("stopped");
    }

    protected abstract void doRealize();

    @Override
    public Control getControl(String lbl)
    {
        // Always returns null, so no controls are available.
        return null;
    }

    @Override
    public final void reset()
    {
        try
        {
            // From 300 this goes to 200. From any other state it goes to 100.
            if(this.state == 300)
            {
                setState2(200);
            }
            else
            {
                setState2(100);
            }
        }
        catch(StoreException err)
        {
            err.printStackTrace();
        }
    }

    @Override
    public final void start() throws StoreException
    {
        // Reaches the same state as load() but fires no event.
        setState2(300);
    }

    protected abstract void doPrefetch();

    protected abstract void doPause();

    protected abstract void doClose();

    @Override
    public final void pause() throws StoreException
    {
        setState2(200);
    }

    @Override
    public final void stop() throws StoreException
    {
        // Moves to 400 and then fires the "started" event.
        setState2(400);

        notifyListeners("started");
    }

    protected abstract void doStop();

    protected abstract void doStopDevice();

}
