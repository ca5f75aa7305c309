/*
 * Holds the Android View that stands for one screen, and reports the display size from
 * J2MEProxy.instance; isCurrent is true while that view is J2MEProxy.contentView.
 */
package unnamed;

import android.view.View;

import midlet.android.J2MEProxy;

import java.util.Vector;

public class Displayable {
    protected void sizeChanged(int width, int height) {
    }

    private View view;
    public void setView(View view) {
        this.view = view;
    }

    private Vector items = new Vector();

    public int getWidth()
    {
        return J2MEProxy.instance.displayWidth;
    }

    public int getHeight()
    {
        return J2MEProxy.instance.displayHeight;
    }

    public View getView() { return view; }

    public boolean isCurrent()
    {
        return J2MEProxy.contentView == view;
    }
}
