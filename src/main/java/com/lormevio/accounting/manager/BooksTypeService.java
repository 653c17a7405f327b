/*
 * Contract for a user's account book types: saving, listing, reordering, removing, looking up by
 * id and syncing by version. All of these return Observables except mergeBooksTypes and
 * deleteAllBooksTypes, which run synchronously, the latter throwing SQLException.
 */
package com.lormevio.accounting.manager;

import android.content.Context;

import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.User;

import rx.Observable;

import java.sql.SQLException;
import java.util.List;

public interface BooksTypeService {

    Observable<Integer> saveBooksType(Context context, BooksType booksType);

    Observable<List<BooksType>> getBooksTypes(Context context, User user);

    /**
     * Takes the same version number as the other services' sync queries.
     */
    Observable<List<BooksType>> getSyncBooksTypes(Context context, User user,long version);

    Observable<Integer> removeBooksTypes(Context context, User user, List<BooksType> types, boolean order);

    Observable<BooksType> getBooksTypeById(Context context, String typeId);

    Observable<Integer> updateBooksTypeOrder(Context context, List<BooksType> booksTypes);

    /**
     * Same signature shape as the merge methods of the budget, member, remind, bill and charge
     * services: a list plus a user version and a sync version, with a synchronous boolean result.
     */
    boolean mergeBooksTypes(Context context, List<BooksType> types, long userVersion, long syncVersion);

    int deleteAllBooksTypes(Context context, User user) throws SQLException;

    /**
     * Deletes one type, in contrast to removeBooksTypes, which takes a list together with the user
     * and a boolean flag.
     */
    Observable<Integer> deleteBooksType(Context context, BooksType booksType);

}
