/*
 * A Runnable that, when run, calls performClick on the SwitchEx handed to its constructor.
 */
package mitara.widget;

final class SwitchExClickTask implements Runnable {
    final SwitchEx switchEx;

    SwitchExClickTask(SwitchEx switchEx) {
        this.switchEx = switchEx;
    }

    @Override
    public void run() {
        switchEx.performClick();
    }
}
