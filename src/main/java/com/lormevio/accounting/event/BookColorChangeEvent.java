package com.lormevio.accounting.event;

import com.lormevio.accounting.db.BooksType;

/**
 * A change around the account books: 2 the current book was switched, 3 add (booksType null, a new
 * book of parentType) or edit a book, 4 the books list entered or left edit mode, 5 the current book
 * was edited, 6 a book was added or changed, 7 edit the given book.
 */
public class BookColorChangeEvent {
    public final BooksType booksType;
    public final int type;
    public final int parentType;

    public BookColorChangeEvent(int type) {
        this(null, type, 0);
    }

    public BookColorChangeEvent(BooksType booksType, int type) {
        this(booksType, type, booksType == null ? 0 : booksType.getParentType());
    }

    public BookColorChangeEvent(BooksType booksType, int type, int parentType) {
        this.booksType = booksType;
        this.type = type;
        this.parentType = parentType;
    }
}
