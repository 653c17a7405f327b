/*
 * Keeps two depth-first, pre-order lists of a TreeNode subtree: one with every node and one with
 * only the nodes not hidden under a collapsed ancestor. TreeNode calls attachNode, removeNode and
 * toggleNode after it has updated its own counts, and the index uses those counts to find where
 * each subtree starts and how many entries it covers. Because each subtree is contiguous in
 * pre-order, an insert or a removal only touches one run of entries. FlatView reads the visible
 * list and can hide the root row.
 */
package com.lormevio.accounting.tree;

import java.util.LinkedList;
import java.util.List;

public class NodeFlatIndex
{
    /**
     * Read-only window onto the visible list of the enclosing index, shifting positions by one
     * when the root is hidden and sits first.
     */
    public class FlatView{
        private FlatView(){

        }

        /**
         * With hideRoot on and the root at position 0, a request for position 0 returns the list's
         * element 1, which is the first row below the root.
         */
        public TreeNode getVisibleNode(int position){
            if(hideRoot && visibleNodes.get(0) == root){
                position++;
            }
            return visibleNodes.get(position);
        }

        public int indexOfNode(TreeNode node){
            int index = visibleNodes.indexOf(node);
            if(hideRoot && visibleNodes.get(0) == root){
                index--;
            }
            return index;
        }

        /**
         * The size > 0 check keeps the call from reading the first element of an empty list.
         */
        public int size(){
            int size = visibleNodes.size();
            if(hideRoot && size > 0 && visibleNodes.get(0) == root){
                size--;
            }
            return size;
        }

        /**
         * The index itself keeps running after this, and visibleIndexOf checks for the null list
         * so that later attachments skip the visible positions.
         */
        public void release(){
            visibleNodes.clear();
            visibleNodes = null;
        }
    }

    private TreeNode root;
    private boolean hideRoot = false;
    private boolean destroyed = false;

    /**
     * Every node of the subtree in pre-order, so a node's whole subtree is the run of
     * getFlatCount() entries that starts at its own position.
     */
    private List<TreeNode> allNodes = new LinkedList<>();
    /**
     * Nodes a user could see, in pre-order: the root and every node whose ancestors are all
     * expanded, with each subtree contiguous here as well.
     */
    private List<TreeNode> visibleNodes = new LinkedList<>();

    private FlatView view = new FlatView();

    /**
     * Fills both lists from whatever subtree the root already holds, with the root itself treated
     * as visible.
     */
    NodeFlatIndex(final TreeNode root)
    {
        this.root = root;
        attachNode(null, root, true);
    }

    public FlatView getView()
    {
        if(destroyed)
            throw new RuntimeException("NodeFlatIndex is destroyed !!!");
        return view;
    }

    public boolean isDestroyed(){
        return destroyed;
    }

    /**
     * Clearing the root's reference makes the next TreeNode.getIndex build a fresh index, and
     * getView throws from then on.
     */
    public void destroy()
    {
        root.clearIndex();
        allNodes.clear();
        visibleNodes.clear();
        destroyed = true;
    }

    public int size()
    {
        return allNodes.size();
    }

    /**
     * Positions here count the root even when hideRoot is set, because only FlatView applies that
     * shift.
     */
    public TreeNode getNode(int index)
    {
        return allNodes.get(index);
    }

    public void setHideRoot(boolean hide)
    {
        hideRoot = hide;
    }

    public boolean isHideRoot()
    {
        return hideRoot;
    }

    /**
     * Works out both insert positions first and then places the node and its loaded subtree, with
     * the visible position left unused when the node is hidden.
     */
    void attachNode(TreeNode left, TreeNode node, boolean visible)
    {
        int flatIndex = flatIndexOf(left, node);
        int visibleIndex = visible ? visibleIndexOf(left, node) : -1;
        insertNode(flatIndex, visibleIndex, node, visible);
    }

    /**
     * Deletes the node's contiguous run from each list by removing at the same position
     * repeatedly. This relies on the node's counts still matching the entries in the lists, and an
     * out-of-range removal means they don't match.
     */
    void removeNode(TreeNode node)
    {
        int index = allNodes.indexOf(node);
        try {
            if (index >= 0) {
                int size = node.getFlatCount();
                for (int i = 0; i < size; ++i) {
                    allNodes.remove(index);
                }
            }

            index = visibleNodes.indexOf(node);
            if (index >= 0) {
                int size = node.getVisibleCount();
                for (int i = 0; i < size; ++i) {
                    visibleNodes.remove(index);
                }
            }
        }catch (IndexOutOfBoundsException e){
            throw new RuntimeException("索引状态不正确,节点树无法完全从索引删除,bug??", e);
        }
    }

    /**
     * Runs after TreeNode has already changed the flag, so the node's own row stays put and only
     * the rows below it are removed or restored.
     */
    void toggleNode(TreeNode node, boolean collapsed)
    {
        if (collapsed)
        {
            removeDescendants(node, false);
        } else {
            int index = visibleNodes.indexOf(node);
            if (index >= 0) {
                index++;
                insertDescendants(index, node, false);
            }
        }
    }

    /**
     * getVisibleSize still counts the node's descendants as if it were expanded, so it equals the
     * number of rows shown under the node just before it collapsed.
     */
    private void removeDescendants(TreeNode node, boolean includeSelf)
    {
        // Adjust cached visible sequence
        int visibleIndex = visibleNodes.indexOf(node);
        if (visibleIndex >= 0)
        {
            int flatCount = node.getVisibleSize();
            if (includeSelf)
            {
                flatCount++;
            } else {
                visibleIndex++;
            }
            for (int i = 0; i < flatCount; ++i)
            {
                visibleNodes.remove(visibleIndex);
            }
        }
    }

    /**
     * Re-adds the descendants after the given position, and children below a collapsed node are
     * skipped. After each child the position moves past that child's visible count, so the next
     * sibling lands after it.
     */
    private void insertDescendants(int visibleLeftIndex, TreeNode node, boolean isNew)
    {
        if(isNew)
            visibleNodes.add(visibleLeftIndex++, node);
        boolean visible = !node.isCollapsed();
        for (int i = 0, size = node.getChildCount(); i < size; ++i)
        {
            TreeNode child = node.getChild(i);
            if (visible)
            {
                insertDescendants(visibleLeftIndex, child, true);
                visibleLeftIndex += child.getVisibleCount();
            }
        }
    }

    // Find prev sibling's or parent's visible index
    private int visibleIndexOf(TreeNode left, TreeNode node)
    {
        // A node with no parent is the root, which always goes first.
        TreeNode parent = node.getParent();
        if (parent == null)
            return 0;
        // A parent that isn't listed is hidden, and so is everything attached under it.
        if (visibleNodes == null || !visibleNodes.contains(parent))
            return -1;
        if (left != null && visibleNodes.contains(left))
        {
            // A left sibling at position 4 with a visible count of 3 fills positions 4 to 6, so
            // the new node goes to position 7.
            return visibleNodes.indexOf(left) + left.getVisibleCount();
        }
        return visibleNodes.indexOf(parent) + 1;
    }

    // Find prev sibling's or parent's flat index
    private int flatIndexOf(TreeNode left, TreeNode node)
    {
        TreeNode parent = node.getParent();
        if (parent == null)
            return 0;
        if (left == null)
        {
            return allNodes.indexOf(parent) + 1;
        }
        // With the parent at 3 and a left sibling at 5 whose flat count is 2, the sibling fills
        // positions 5 and 6, so the node goes to 7. With no left sibling the node goes straight
        // after its parent, at 4.
        return allNodes.indexOf(left) + left.getFlatCount();
    }

    /**
     * Recursive pre-order insert. Each position moves forward after the node itself, then by each
     * child's count, so later siblings follow the earlier ones' subtrees.
     */
    private void insertNode(int flatLeftIndex, int visibleLeftIndex, TreeNode node, boolean visible)
    {
        allNodes.add(flatLeftIndex++, node);
        if (visible)
        {
            visibleNodes.add(visibleLeftIndex++, node);
        }
        // A collapsed node can be visible itself, but its descendants are kept out of the visible
        // list.
        visible &= !node.isCollapsed();
        for (int i = 0, size = node.getChildCount(); i < size; ++i)
        {
            TreeNode child = node.getChild(i);
            insertNode(flatLeftIndex, visibleLeftIndex, child, visible);
            flatLeftIndex += child.getFlatCount();
            if (visible)
                visibleLeftIndex += child.getVisibleCount();
        }
    }

}
