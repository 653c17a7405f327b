package com.lormevio.accounting.exception;

import com.lormevio.accounting.db.UserBill;

/**
 * A category of the same name and type already stands in the book; userBill is that category.
 */
public class DuplicateCategoryException extends RuntimeException {
    public final UserBill userBill;

    public DuplicateCategoryException(String message, UserBill userBill) {
        super(message);
        this.userBill = userBill;
    }
}
