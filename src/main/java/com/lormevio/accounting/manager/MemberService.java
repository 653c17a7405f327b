/*
 * Contract for the members a user records charges under: adding, removing, restoring, ordering,
 * looking up and syncing them. All methods return Observables except mergeMembers and
 * deleteMembersByUser, which run synchronously.
 */
package com.lormevio.accounting.manager;

import android.content.Context;

import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.User;

import rx.Observable;

import java.sql.SQLException;
import java.util.List;

public interface MemberService {

     Observable<Integer> addMember(Context context, Member member);

     Observable<Integer> removeMember(Context context, Member member);

     /**
      * Returns only active members, whereas getMembersByUser takes no such filter in its name.
      */
     Observable<List<Member>> getActiveMembers(Context context, User user);

     Observable<Integer> updateMemberOrder(Context context, List<Member> members);

     /**
      * The parameter is called userId but is passed as the member's id string.
      */
     Observable<Member> getMemberById(Context context, String userId);

     Observable<Integer> restoreMember(Context context, Member member);

     /**
      * Takes the same version number as the other services' sync queries.
      */
     Observable<List<Member>> getSyncMembers(Context context, User user,long version);

     /**
      * Synchronous boolean merge with a user version and a sync version, matching the other
      * services' merges.
      */
     boolean mergeMembers(Context context, List<Member> members, long userVersion, long syncVersion);

     /**
      * Synchronous; database failures propagate as SQLException instead of through Observable.
      */
     int deleteMembersByUser(Context context, User user) throws SQLException;

     Observable<List<Member>> getMembersByUser(Context context, User user);
}
