// Stand-in for the host's action helpers.
package org.jkiss.dbeaver.ui;

import java.util.function.Consumer;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.jkiss.dbeaver.model.DBIcon;

public final class ActionUtils {
    private ActionUtils() {
    }

    public static IAction makeAction(String text, DBIcon icon, Runnable runnable) {
        return makeAction(text, icon, action -> runnable.run());
    }

    /**
     * An action whose handler gets the action itself, for example to change its icon.
     */
    public static IAction makeAction(String text, DBIcon icon, Consumer<IAction> handler) {
        Action action = new Action(text, DBeaverIcons.getImageDescriptor(icon)) {
            @Override
            public void run() {
                handler.accept(this);
            }
        };
        action.setToolTipText(text);
        return action;
    }
}
