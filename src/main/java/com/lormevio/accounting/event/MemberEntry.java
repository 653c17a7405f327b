/*
 * Immutable pairing of a Member with a position. The position-only constructor leaves member null.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.Member;

public class MemberEntry {
    /**
     * Mode constants offered to callers; nothing in this class reads them.
     */
    public static final int MODE_MEMBER_NEW = 0X4;
    public static final int MODE_MEMBER_SELECTED = 0X3;

    public final Member member;

    public final int position;


    public MemberEntry(Member member, int position) {
        this.member = member;
        this.position = position;
    }

    public MemberEntry(int position) {
        this.member = null;
        this.position = position;
    }
}
