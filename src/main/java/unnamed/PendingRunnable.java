/*
 * Runs the display's stored serialRunnable, printing rather than propagating any exception it
 * throws.
 */
package unnamed;

class PendingRunnable implements Runnable {

    final Display owner;

    PendingRunnable(Display display) {
        owner = display;
    }

    @Override
    public void run() {
        try {
            owner.serialRunnable.run();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
