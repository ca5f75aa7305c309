/*
 * Base for actions whose dispatch returns false unless overridden; the FIRE, LEFT, RIGHT, UP and
 * DOWN constants are all null.
 */
package unnamed;

public class GameAction {
    protected GameAction() {

    }
    public boolean dispatch(Display display) {
        return false;
    }
    public static final GameAction FIRE = null;
    public static final GameAction LEFT = null;
    public static final GameAction RIGHT = null;
    public static final GameAction UP = null;
    public static final GameAction DOWN = null;
}
