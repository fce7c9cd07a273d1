/*
 * Keeps nodes in a height-balanced binary search tree. insert places a node by compareValue on its
 * stored value and then restores balance with single or double rotations, while search descends by
 * checkInside on a separate key type. For both comparisons a negative result means left and a
 * positive one means right. Each node caches its height in _deep, which rotations and the child
 * setters leave stale, so rebalance recomputes heights afterwards.
 */
package com.dornemex.abi.core.engine.date;

/**
 * <p>
 * 平衡二叉树。
 * </p>
 */
class BalanceBinaryTree<T, S> {

    public static abstract class AbstractTreeNode<T, S> {

        private AbstractTreeNode<T, S> _parent;
        private AbstractTreeNode<T, S> _left;
        private AbstractTreeNode<T, S> _right;

        private int _deep;

        public abstract T getValue();

        public abstract int compareValue(T value);

        public abstract int checkInside(S value);


        /**
         * Also points the child's parent at this node, so rotations need not set parents
         * separately.
         */
        public void setLeftChild(AbstractTreeNode<T, S> child) {

            if (child != null) {
                child._parent = this;
            }

            _left = child;
        }

        public AbstractTreeNode<T, S> getLeftChild() {

            return _left;
        }

        public void setRightChild(AbstractTreeNode<T, S> child) {

            if (child != null) {
                child._parent = this;
            }

            _right = child;
        }

        public AbstractTreeNode<T, S> getRightChild() {

            return _right;
        }

        public void markAsRoot() {

            _parent = null;
        }

        public AbstractTreeNode<T, S> getParent() {

            return _parent;
        }

        public int getDeep() {

            return _deep;
        }

        /**
         * Assumes both children's heights are current, then recomputes this node and each ancestor
         * up to the root.
         */
        public void upwardUpdateDeep() {

            int leftDeep = _left == null ? 0 : _left.getDeep();
            int rightDeep = _right == null ? 0 : _right.getDeep();

            _deep = Math.max(leftDeep, rightDeep) + 1;

            if (_parent != null) {
                _parent.upwardUpdateDeep();
            }
        }

        /**
         * Recomputes heights bottom-up over the whole subtree and returns this node's height.
         */
        public int downwardUpdateDeep() {

            int leftDeep = _left == null ? 0 : _left.downwardUpdateDeep();
            int rightDeep = _right == null ? 0 : _right.downwardUpdateDeep();

            _deep = Math.max(leftDeep, rightDeep) + 1;

            return _deep;
        }

        /**
         * Reads cached heights only, so they must be updated before this is called.
         */
        public boolean isBalance() {

            int leftDeep = _left == null ? 0 : _left.getDeep();
            int rightDeep = _right == null ? 0 : _right.getDeep();

            return Math.abs(leftDeep - rightDeep) <= 1;
        }
    }


    private AbstractTreeNode<T, S> _root;

    /**
     * Returns the node whose checkInside reports zero for the key, or null when the walk runs off
     * the tree, including when the tree is empty.
     */
    public AbstractTreeNode<T, S> search(S value) {

        AbstractTreeNode<T, S> searchingNode = _root;

        while (searchingNode != null) {

            int compared = searchingNode.checkInside(value);

            if (compared < 0) {
                searchingNode = searchingNode.getLeftChild();
            } else if (compared > 0) {
                searchingNode = searchingNode.getRightChild();
            } else {
                break;
            }
        }

        return searchingNode;
    }

    public void insert(AbstractTreeNode<T, S> node) {

        if (_root == null) {
            setRoot(node);

            _root.downwardUpdateDeep();
        } else {
            insertNode(node);

            rebalance(node);
        }
    }

    private void setRoot(AbstractTreeNode<T, S> node) {

        node.markAsRoot();

        _root = node;
    }

    AbstractTreeNode<T, S> getRoot() {

        return _root;
    }

    /**
     * Goes left on a negative compareValue and right on a positive one until it finds a free slot;
     * an equal value throws IllegalArgumentException before any link changes.
     */
    private void insertNode(AbstractTreeNode<T, S> node) {

        AbstractTreeNode<T, S> searchingNode = _root;
        boolean inserted = false;

        while (!inserted) {

            int compared = searchingNode.compareValue(node.getValue());

            if (compared < 0) {
                if (searchingNode.getLeftChild() == null) {
                    searchingNode.setLeftChild(node);
                    inserted = true;
                } else {
                    searchingNode = searchingNode.getLeftChild();
                }
            } else if (compared > 0) {
                if (searchingNode.getRightChild() == null) {
                    searchingNode.setRightChild(node);
                    inserted = true;
                } else {
                    searchingNode = searchingNode.getRightChild();
                }
            } else {
                throw new IllegalArgumentException(
                        "The node to insert must not equal to any exist one.");
            }
        }
    }

    private void rebalance(AbstractTreeNode<T, S> insertedNode) {

        insertedNode.upwardUpdateDeep();

        AbstractTreeNode<T, S> imbalanceAncestor = searchNearestImbalanceAncestor(insertedNode);

        if (imbalanceAncestor != null) {

            // Captured before rotating; afterwards this node is the parent of whichever node took
            // the ancestor's place.
            AbstractTreeNode<T, S> parent = imbalanceAncestor.getParent();

            // The case follows the path the new value took: left then left needs one right
            // rotation, and left then right first rotates the left child left. Right then left
            // first rotates the right child right, and right then right needs one left rotation.
            // Example: inserting values 1, 2, 3 in order leaves root 1 unbalanced on its
            // right-right path, so rotateLeft(1) makes 2 the root.
            if (imbalanceAncestor.compareValue(insertedNode.getValue()) < 0) {
                if (imbalanceAncestor.getLeftChild().compareValue(insertedNode.getValue()) < 0) {
                    rotateRight(imbalanceAncestor);
                } else {
                    rotateLeft(imbalanceAncestor.getLeftChild());
                    rotateRight(imbalanceAncestor);
                }
            } else {
                if (imbalanceAncestor.getRightChild().compareValue(insertedNode.getValue()) < 0) {
                    rotateRight(imbalanceAncestor.getRightChild());
                    rotateLeft(imbalanceAncestor);
                } else {
                    rotateLeft(imbalanceAncestor);
                }
            }

            /*
             * 只有一个子树的转动可能导致多级祖先的高度变化，从变化处重新计算高度值
             */
            if (parent != null && parent != _root) {
                // Recomputes the rotated subtree from the old parent down, then the heights above
                // it up to the root.
                parent.downwardUpdateDeep();
                parent.upwardUpdateDeep();
            } else {
                // Otherwise the whole tree is recomputed from the root, which the rotation may
                // have replaced.
                _root.downwardUpdateDeep();
            }
        }
    }

    private AbstractTreeNode<T, S> searchNearestImbalanceAncestor(
            AbstractTreeNode<T, S> insertedNode) {


        AbstractTreeNode<T, S> parent = insertedNode.getParent();

        while (parent != null) {

            if (!parent.isBalance()) {
                break;
            } else {
                parent = parent.getParent();
            }
        }

        return parent;
    }

    /**
     * Lifts the right child, which must exist, into this node's place and moves that child's left
     * subtree to this node's right.
     */
    private void rotateLeft(AbstractTreeNode<T, S> me) {

        AbstractTreeNode<T, S> father = me.getParent();

        // Read before relinking, since setLeftChild on the right child repoints this node's
        // parent.
        boolean leftSonOfFather = father != null && father.getLeftChild() == me;

        AbstractTreeNode<T, S> rightSon = me.getRightChild();

        AbstractTreeNode<T, S> rightLeftGrandson = rightSon.getLeftChild();

        me.setRightChild(rightLeftGrandson);

        rightSon.setLeftChild(me);

        if (father == null) {
            setRoot(rightSon);
        } else if (leftSonOfFather) {
            father.setLeftChild(rightSon);
        } else {
            father.setRightChild(rightSon);
        }
    }

    /**
     * Mirror of rotateLeft: lifts the left child, which must exist, and moves its right subtree to
     * this node's left.
     */
    private void rotateRight(AbstractTreeNode<T, S> me) {

        AbstractTreeNode<T, S> father = me.getParent();

        boolean leftSonOfFather = father != null && father.getLeftChild() == me;

        AbstractTreeNode<T, S> leftSon = me.getLeftChild();

        AbstractTreeNode<T, S> leftRightGrandson = leftSon.getRightChild();

        me.setLeftChild(leftRightGrandson);

        leftSon.setRightChild(me);

        if (father == null) {
            setRoot(leftSon);
        } else if (leftSonOfFather) {
            father.setLeftChild(leftSon);
        } else {
            father.setRightChild(leftSon);
        }
    }
}
