/*
 * Carries a User with a list position and a label, plus a flag fixed at construction that tells
 * whether the user's id matches JZApp's current user.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.JZApp;

public class UserItem {
    public final User user;

    public final boolean current;

    public final int position;

    public final String label;

    public UserItem(User user, int position, String label) {
        this.user = user;
        this.position = position;
        this.label = label;
        this.current = this.user.getUserId().equals(JZApp.getCurrentUser().getUserId());
    }
}
