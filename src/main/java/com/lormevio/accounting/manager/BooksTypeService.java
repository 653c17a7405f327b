package com.lormevio.accounting.manager;

import android.content.Context;

import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.User;

import d.g_2;

import java.sql.SQLException;
import java.util.List;

public interface BooksTypeService {

    g_2<Integer> saveBooksType(Context context, BooksType booksType);

    g_2<List<BooksType>> getBooksTypes(Context context, User user);

    g_2<List<BooksType>> getSyncBooksTypes(Context context, User user,long version);

    g_2<Integer> removeBooksTypes(Context context, User user, List<BooksType> types, boolean order);

    g_2<BooksType> getBooksTypeById(Context context, String typeId);

    g_2<Integer> updateBooksTypeOrder(Context context, List<BooksType> booksTypes);

    /**
     * Synchronous, returning a boolean directly. It takes both a user version and a sync version,
     * unlike the single version of getSyncBooksTypes.
     */
    boolean mergeBooksTypes(Context context, List<BooksType> types, long userVersion, long syncVersion);

    /**
     * Synchronous; database failures propagate as SQLException.
     */
    int deleteAllBooksTypes(Context context, User user) throws SQLException;

    g_2<Integer> deleteBooksType(Context context, BooksType booksType);

}
