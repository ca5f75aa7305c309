/*
 * Lets implementers return a Control matching a control-type name.
 */
package unnamed;

public interface ControlProvider {
    public Control getControl(String controlType);
}
