package com.lormevio.accounting.manager;

import android.content.Context;

import com.lormevio.accounting.data.UserTreeResponse;
import com.lormevio.accounting.db.UserExtra;

import d.g_2;

public interface UserExtraService {

    /**
     * Both methods return a g_2 result rather than a direct value.
     */
    g_2<Integer> updateTreeInfo(Context context, UserTreeResponse.UserTreeResults.UserTree userTree);

    g_2<Integer> saveUserExtra(Context context, UserExtra userExtra);
}
