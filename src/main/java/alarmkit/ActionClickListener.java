/*
 * Adapts an Action to a View click listener; each click runs the action once, whichever view was
 * clicked.
 */
package alarmkit;

import android.view.View;

import function.Action;

public final class ActionClickListener implements View.OnClickListener {
    public final Action action;

    public ActionClickListener(final Action action) {
        this.action = action;
    }

    @Override
    public final void onClick(final View view) {
        this.action.run();
    }
}
