/*
 * Runnable that passes each run call to ActionHandler.handleRun with the handler fixed at
 * creation; instances come only from create.
 */
package app.export.dialog;

final class RunnableForwarder implements Runnable {
    private final ActionHandler target;

    private RunnableForwarder(ActionHandler target) {
        this.target = target;
    }

    public static Runnable create(ActionHandler target) {
        return new RunnableForwarder(target);
    }

    @Override
    public void run() {
        ActionHandler.handleRun(this.target);
    }
}
