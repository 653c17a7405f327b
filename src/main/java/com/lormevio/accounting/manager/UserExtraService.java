package com.lormevio.accounting.manager;

import android.content.Context;

import com.lormevio.accounting.data.UserTreeResponse;
import com.lormevio.accounting.db.UserExtra;

import rx.Observable;

public interface UserExtraService {

    /**
     * Both methods return an Observable result rather than a direct value.
     */
    Observable<Integer> updateTreeInfo(Context context, UserTreeResponse.UserTreeResults.UserTree userTree);

    Observable<Integer> saveUserExtra(Context context, UserExtra userExtra);
}
