package android.support.v7.helper;

/**
 * The project's own drag hooks (not a support-library class): an adapter that an
 * {@link SimpleItemTouchHelperCallback} tells about moves and swipes.
 */
public interface ItemTouchHelperAdapter {

    /**
     * Called for each step of a drag. Returns false to refuse the move.
     */
    boolean onItemMove(int fromPosition, int toPosition);

    /**
     * Called when a row was swiped away.
     */
    void onItemDismiss(int position);
}
