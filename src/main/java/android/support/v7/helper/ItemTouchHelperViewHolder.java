package android.support.v7.helper;

/**
 * The project's own drag hooks (not a support-library class): a view holder told when a drag or
 * swipe of its row starts and ends.
 */
public interface ItemTouchHelperViewHolder {

    /**
     * The row was picked up by a drag or a swipe.
     */
    void onItemSelected();

    /**
     * The drag or swipe of the row has ended.
     */
    void onItemClear();
}
