/*
 * Wraps a User and records once, at construction, whether its id equals JZApp's current user id.
 * The flag does not follow later changes of the current user.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.JZApp;

public class UserFlagged {
    public final User user;

    public final boolean current;

    public UserFlagged(User user) {
        this.user = user;
        // The user, its id and JZApp's current user must all be non-null here, or construction
        // throws NullPointerException.
        this.current = this.user.getUserId().equals(JZApp.getCurrentUser().getUserId());
    }
}
