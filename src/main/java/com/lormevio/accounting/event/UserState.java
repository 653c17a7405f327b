/*
 * Wraps a fixed User with two mutable flags, selected and hidden. Both start false and change only
 * through their setters.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.User;

public class UserState {
    public final User user;

    private boolean selected;
    private boolean hidden;

    public UserState(User user) {
        this.user = user;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isHidden() {
        return hidden;
    }
}
