package com.dravanex.checklist.helper.inspectionactions;

/**
 * This Action sets the flag "system type template" and then runs the follow-up action.
 */
class SystemTemplateAction implements Runnable {

    final TemplateMenuActions menu;

    SystemTemplateAction(TemplateMenuActions menu) {
        this.menu = menu;
    }

    @Override
    public void run() {
        // Sets flags[0] to true before running onDone.
        menu.flags[0] = true;
        menu.onDone.run();
    }

}
