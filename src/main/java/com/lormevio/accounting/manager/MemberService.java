package com.lormevio.accounting.manager;

import android.content.Context;

import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.User;

import d.g_2;

import java.sql.SQLException;
import java.util.List;

public interface MemberService {

     g_2<Integer> addMember(Context context, Member member);

     g_2<Integer> removeMember(Context context, Member member);

     g_2<List<Member>> getActiveMembers(Context context, User user);

     g_2<Integer> updateMemberOrder(Context context, List<Member> members);

     g_2<Member> getMemberById(Context context, String userId);

     g_2<Integer> restoreMember(Context context, Member member);

     g_2<List<Member>> getSyncMembers(Context context, User user,long version);

     /**
      * Runs synchronously and returns its boolean outcome directly.
      */
     boolean mergeMembers(Context context, List<Member> members, long userVersion, long syncVersion);

     /**
      * Synchronous; database failures propagate as SQLException instead of through g_2.
      */
     int deleteMembersByUser(Context context, User user) throws SQLException;

     g_2<List<Member>> getMembersByUser(Context context, User user);
}
