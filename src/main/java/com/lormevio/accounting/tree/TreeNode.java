/*
 * Generic tree node that caches, for its subtree, the count of all descendants and the count of
 * descendants that would show if the node were expanded. Each insert, removal or collapse updates
 * those counts up the ancestor chain. At every node that owns a NodeFlatIndex on the way, it also
 * passes the change to that index. The index reads these counts to place and remove runs of
 * entries, so the counts must be updated before each index call.
 */
package com.lormevio.accounting.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode<S> {
    private S data;
    private TreeNode parent;
    private NodeFlatIndex index;
    private boolean collapsed = false;
    private List<TreeNode> children = new ArrayList<>();

    // Descendant counts, excluding this node itself
    private int flatSize = 0;
    /**
     * The count covers descendants under expanded nodes only, and ignores whether this node itself
     * is collapsed, which getVisibleCount handles.
     */
    private int visibleSize = 0;

    private void setParent(TreeNode parent) {
        this.parent = parent;
    }

    public S getData() {
        return data;
    }

    public void setData(S data) {
        this.data = data;
    }

    public TreeNode getParent() {
        return parent;
    }

    // No null element
    public final void addChild(TreeNode node) {
        insertChild(children.size(), node);
    }

    /**
     * The parent is set and the child stored before the counts are updated, so the index can see
     * the new node's parent and its children. The left neighbour is the sibling that now comes
     * right before it.
     */
    public final void insertChild(int i, TreeNode node) {
        node.setParent(this);
        children.add(i, node);
        TreeNode left = i == 0 ? null : children.get(i - 1);
        updateCountsAdded(left, node, true);
    }

    public final boolean removeChild(TreeNode node) {
        int index = children.indexOf(node);
        if (index >= 0) {
            removeChildAt(index);
            return true;
        }
        return false;
    }

    /**
     * The counts and the index are updated while the node still has its parent and its counts, and
     * only then is the link cut.
     */
    public final TreeNode removeChildAt(int i) {
        TreeNode node = children.remove(i);
        updateCountsRemoved(node, true);
        node.parent = null;
        return node;
    }

    public final void detach() {
        if (parent != null) {
            parent.removeChild(this);
        }
    }

    public final int getFlatCount() {
        return flatSize + 1;
    }

    /**
     * A collapsed node takes up one visible row, its own, whatever it holds below.
     */
    public final int getVisibleCount() {
        if (collapsed)
            return 1;
        return visibleSize + 1;
    }

    public final int getVisibleSize() {
        return visibleSize;
    }

    public int getChildCount() {
        return children.size();
    }

    public TreeNode getChild(int i) {
        return children.get(i);
    }

    public final boolean isCollapsed() {
        return collapsed;
    }

    /**
     * Running only on a real change keeps the index from removing or re-inserting the same rows
     * twice.
     */
    public final void setCollapsed(boolean collapsed) {
        if (this.collapsed != collapsed) {
            this.collapsed = collapsed;
            updateCountsVisible(this, collapsed);
        }
    }

    /**
     * Built lazily on the node it is asked from, and rebuilt if the previous index was destroyed.
     */
    public NodeFlatIndex getIndex() {
        if (index == null || index.isDestroyed())
            index = new NodeFlatIndex(this);
        return index;
    }

    public void clearIndex() {
        index = null;
    }

    /**
     * The flag starts true at the direct parent and goes false once a collapsed node lies on the
     * way up. For example, adding a leaf under an expanded child of a collapsed node raises the
     * child's visible size by 1 but not the collapsed node's.
     */
    private void updateCountsAdded(TreeNode left, TreeNode node, boolean visible) {
        flatSize += node.getFlatCount();
        if (visible)
            visibleSize += node.getVisibleCount();
        if (parent != null) {
            parent.updateCountsAdded(left, node, visible && !collapsed);
        }
        // This runs after the parent chain is updated, and it passes the same left sibling. The
        // index places the node relative to that sibling and the node's own parent.
        if (index != null) {
            index.attachNode(left, node, visible && !collapsed);
        }
    }

    /**
     * Mirrors updateCountsAdded using the removed node's counts, which are still intact because
     * its parent link is cleared only afterwards.
     */
    private void updateCountsRemoved(TreeNode node, boolean visible) {
        flatSize -= node.getFlatCount();
        if (visible)
            visibleSize -= node.getVisibleCount();
        if (parent != null) {
            parent.updateCountsRemoved(node, visible && !collapsed);
        }
        if (index != null) {
            index.removeNode(node);
        }
    }

    /**
     * Starts at the toggled node and walks up through its ancestors, and each node that owns an
     * index updates its lists along the way.
     */
    private void updateCountsVisible(TreeNode node, boolean collapsed) {
        // For a node N with 3 visible descendants collapsing under parent P and grandparent G, P
        // loses 3, and G loses 3 only if P is expanded.
        if (node != this && isPathExpanded(node.getParent())) {
            if (collapsed) {
                visibleSize -= node.visibleSize;
            } else {
                visibleSize += node.visibleSize;
            }
        }
        if (index != null) {
            index.toggleNode(node, collapsed);
        }
        if (parent != null) {
            parent.updateCountsVisible(node, collapsed);
        }
    }

    /**
     * Walks from the given node up to this node, not including it, and finds nothing when the
     * start is this node itself.
     */
    private boolean isPathExpanded(TreeNode from) {
        for (TreeNode t = from; t != null && t != this; t = t.getParent()) {
            if (t.isCollapsed())
                return false;
        }
        return true;
    }
}
