/*
 * Maps the MIDlet lifecycle onto the Android host reached through J2MEProxy: properties are
 * resource strings under "property.", URL requests start an ACTION_VIEW intent, and destroy ends
 * the process.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import midlet.android.J2MEProxy;
import midlet.android.LifecycleHandler;

public abstract class MIDlet extends LifecycleHandler {

    public final String getAppProperty(String key) {
        final String value = J2MEProxy.getResourceString("property." + key);
        Log.v("MIDlet.getAppProperty()", key + ": " + value);
        return value;
    }

    /**
     * A failing destroyApp is only printed; when a proxy exists, its activity finishes, the thread
     * pauses about half a second, and the process exits.
     */
    public final void destroy() {
        try {
            destroyApp(true);
        } catch (StateChangeException e) {
            e.printStackTrace();
        }
        if (J2MEProxy.instance != null) {
            J2MEProxy.instance.finish();
            try {
                Thread.sleep(500);
                Thread.yield();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            System.exit(0);
        }
    }

    protected abstract void destroyApp(boolean unconditional) throws StateChangeException;

    protected MIDlet() {
    }

    public final boolean platformRequest(String url) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        J2MEProxy.instance.startActivity(intent);
        return true;
    }
}
