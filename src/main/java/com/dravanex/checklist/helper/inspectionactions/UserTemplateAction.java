package com.dravanex.checklist.helper.inspectionactions;

/**
 * This Action clears the flag "system type template" for a user template and then runs the
 * follow-up action.
 */
class UserTemplateAction implements Runnable {

    final TemplateMenuActions menu;

    UserTemplateAction(TemplateMenuActions menu) {
        this.menu = menu;
    }

    @Override
    public void run() {
        // Sets flags[0] to false before running onDone.
        menu.flags[0] = false;
        menu.onDone.run();
    }

}
