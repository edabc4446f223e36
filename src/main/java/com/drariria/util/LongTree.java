package com.drariria.util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A simple class used to hold a data tree of long keys. Each level can hold any
 * number of children and nesting can go to any depth, as long as the total number
 * of nodes fits in the size given at construction.
 * <p>
 * The operations that are supported are very limited so this is not a complete tree
 * implementation.
 */
public final class LongTree implements Externalizable {

  /**
   * Three parallel arrays indexed by node slot. Slot 0 means no node and slot 1 is the root. Each
   * node links to its first child and its next sibling. Slots are chars, so at most 65535 can be
   * addressed.
   */
  long[]  keys;
  char[]  leftChildren;
  char[]  rightSiblings;
  /**
   * Next free slot. Slots are handed out in insertion order and never reused, so nextIndex - 1 is
   * always the node count.
   */
  char nextIndex = 2; // reserve 0 and 1 for null and root


  /**
   * Construct the tree with the root and indicate how large the tree may grow.
   */
  public LongTree(long rootKey, int size) {
    // One extra slot because slot 0 never holds a node; root plus size - 1 children fill slots
    // 1..size. Adding past that throws ArrayIndexOutOfBoundsException.
    keys = new long[size + 1];
    leftChildren = new char[size + 1];
    rightSiblings = new char[size + 1];
    keys[1] = rootKey;
    leftChildren[1] = 0;
    rightSiblings[1] = 0;
  }


  /**
   * Make an empty LongTree. Should only to be used for read the Externalizable.
   */
  public LongTree() {
  }


  /**
   * Add a child to the parent. If the parent is not on the tree or the tree
   * does not have enough remaining space, an exception is thrown.
   */
  public void addChild(long parentKey, long newKey) {
    // Depth-first search from the root. With duplicate keys, the first match in depth-first order
    // wins.
    char parentIndex = findKey(parentKey, (char) 1);
    if (parentIndex == 0) {
      throw new IllegalArgumentException("Parent key " + parentKey + " not found when adding child "
          + newKey + ".");
    }

    keys[nextIndex] = newKey;
    leftChildren[nextIndex] = 0;
    rightSiblings[nextIndex] = 0;

    // The new node is appended after the last sibling, so children keep insertion order.
    if (leftChildren[parentIndex] != 0) {
      long siblingIndex = leftChildren[parentIndex];
      // traverse siblings till we find an old sibling
      for (; rightSiblings[new Long(siblingIndex).intValue()] != 0; siblingIndex = rightSiblings[new Long(siblingIndex)
          .intValue()])
        ;
      rightSiblings[new Long(siblingIndex).intValue()] = nextIndex; // final sibling
    }
    else {
      leftChildren[parentIndex] = nextIndex; // This is the only child so far
    }

    nextIndex++;
  }


  /**
   * Get the parent key for the given child key. Return -1 if the child cannot be found or
   * it's the root node.
   */
  public long getParent(long childKey) {
    // Checked first because the root is never anyone's first child.
    if (keys[1] == childKey) {
      return -1; // root node
    }
    char childIndex = findKey(childKey, (char) 1);
    if (childIndex == 0) {
      return -1; // child node cannot be found
    }

    // A parent links only to its first child, so walk back to the first sibling before looking for
    // the parent.
    char leftSiblingIndex = getLeftSiblingIndex(childIndex);
    while (leftSiblingIndex != 0) { // iterate left siblings first
      childIndex = leftSiblingIndex;
      leftSiblingIndex = getLeftSiblingIndex(childIndex);
    }

    // search parent backward first, most likely to find sooner
    for (int i = childIndex - 1; i >= 0; i--) {
      // The parent is the slot whose first-child link equals this index.
      if (leftChildren[i] == childIndex) {
        return keys[i];
      }
    }

    // then search parent forward
    for (int i = childIndex + 1; i <= leftChildren.length; i++) {
      if (leftChildren[i] == childIndex) {
        return keys[i];
      }
    }

    return -1; // not found
  }


  /**
   * Get the specified child of the specified parent. The index starts at 0. If the
   * child cannot be found, -1 is returned.
   */
  public long getChild(long parentKey, int index) {
    char parentIndex = findKey(parentKey, (char) 1);
    if (parentIndex == 0) {
      return -1;
    }

    char siblingIndex = leftChildren[parentIndex];
    if (siblingIndex == 0) {
      return -1; // parent has no children
    }

    // iterate to the selected child
    for (int i = index; i > 0; i--) {
      // A negative index never enters the loop and returns the first child.
      siblingIndex = rightSiblings[siblingIndex];
      if (siblingIndex == 0) {
        return -1; // out of select child range
      }
    }

    return keys[siblingIndex];
  }


  /**
   * Return the number of children for the given parent.
   */
  public int getChildCount(long parentKey) {
    int count = 0;
    char parentIndex = findKey(parentKey, (char) 1);
    if (parentIndex == 0) {
      return 0; // parent node cannot be found
    }

    for (char siblingIndex = leftChildren[parentIndex]; siblingIndex != 0; siblingIndex = rightSiblings[siblingIndex]) {
      count++;
    }

    return count;
  }


  /**
   * Return the children for the given parent.
   */
  public long[] getChildren(long parentKey) {
    int childCount = getChildCount(parentKey);
    if (childCount == 0) {
      return new long[0];
    }

    int i = 0;
    long[] children = new long[childCount];

    char parentIndex = findKey(parentKey, (char) 1);
    for (char siblingIndex = leftChildren[parentIndex]; siblingIndex != 0; siblingIndex = rightSiblings[siblingIndex]) {
      children[i] = keys[siblingIndex];
      i++;
    }

    return children;
  }


  /**
   * Get the index of the specified child for the specified parent. If not found, -1 is returned.
   */
  public int getIndexOfChild(long parentKey, long childKey) {
    int parentIndex = findKey(parentKey, (char) 1);
    int index = 0;

    // A missing parent gives slot 0, whose first-child link stays 0, so that case also returns -1.
    char siblingIndex = leftChildren[parentIndex];
    if (siblingIndex == 0) {
      return -1; // not found (parent not found or has no children)
    }

    do {
      if (keys[siblingIndex] == childKey) {
        return index;
      }
      index++;
      siblingIndex = rightSiblings[siblingIndex];
    } while (siblingIndex != 0);

    return -1; // not found
  }


  /**
   * Return the depth of the specified child. The depth is defined as the distance
   * from the root node in units of edges. The root node has depth of 0. If not found, -1 is returned.
   */
  public int getDepth(long key) {
    int[] depth = new int[1];
    // One-element array so the recursion can count edges in place.
    char index = findDepth(key, (char) 1, depth);
    if (index == 0) {
      return -1; // not found
    }
    else {
      return depth[0];
    }
  }


  /**
   * Return all the descendants of the parent node in depth-first order. The array is
   * not in the nested-structure presentation.
   */
  public long[] getRecursiveChildren(long parentKey) {
    // use depth-first traversal order
    char startIndex = findKey(parentKey, (char) 1);
    // Node count is an upper bound on descendants. A missing parent starts at slot 0, which has no
    // children, so the result is empty.
    long[] depthKeys = new long[nextIndex - 1]; // largest possible size
    int cursor = 0;

    // use the sibling iteration
    for (char siblingIndex = leftChildren[startIndex]; siblingIndex != 0; siblingIndex = rightSiblings[siblingIndex]) {
      cursor = fillDepthKeys(siblingIndex, depthKeys, cursor);
    }

    long[] dKeys = new long[cursor];
    for (int i = 0; i < cursor; i++) {
      dKeys[i] = depthKeys[i];
    }

    return dKeys;
  }


  /**
   * Checks if the specified child is leaf (no sub-children)
   */
  public boolean isLeaf(long key) {
    int keyIndex = findKey(key, (char) 1);
    if (keyIndex == 0) {
      return false; // key not found
    }

    if (leftChildren[keyIndex] == 0) {
      return true; // leaf when has no left child
    }
    else {
      return false; // nonleaf when has a left child
    }
  }


  /**
   * Return all the keys of the tree as a long array.
   */
  public long[] keys() {
    // Root first, then the rest in insertion order. For example, root plus two children gives
    // nextIndex 4 and three keys.
    long[] k = new long[nextIndex - 1];
    for (int i = 0; i < k.length; i++) {
      k[i] = keys[i + 1]; // index 0 is reserved as nil
    }

    return k;
  }


  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    // Full arrays are written, including unused capacity. readExternal must read the fields in
    // this same order.
    out.writeObject(keys);
    out.writeObject(leftChildren);
    out.writeObject(rightSiblings);
    out.writeChar(nextIndex);
  }


  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    keys = (long[]) in.readObject();
    leftChildren = (char[]) in.readObject();
    rightSiblings = (char[]) in.readObject();
    nextIndex = in.readChar();
  }


  /************************************************************************************************
   *   Private
   ***********************************************************************************************/
  private char findKey(long value, char startIndex) {
    if (startIndex == 0) {
      return 0; // 0 value is reserved as nil.
    }
    else if (keys[startIndex] == value) {
      return startIndex; // found
    }
    else {

      char siblingIndex = leftChildren[startIndex];
      while (siblingIndex != 0) {
        char recursiveIndex = findKey(value, siblingIndex);
        if (recursiveIndex != 0) {
          return recursiveIndex;
        }

        siblingIndex = rightSiblings[siblingIndex];
      }

      return 0; // not found (including empty siblings)
    }
  }


  private char findDepth(long value, char startIndex, int[] depth) {
    if (startIndex == 0) {
      return 0; // 0 value is reserved as nil.
    }
    else if (keys[startIndex] == value) {
      return startIndex; // found
    }
    else {
      char siblingIndex = leftChildren[startIndex];
      while (siblingIndex != 0) {
        // Counts edges below the starting node. It is undone on backtracking, so only the path to
        // the match stays counted.
        depth[0]++;
        char recursiveIndex = findDepth(value, siblingIndex, depth);
        if (recursiveIndex != 0) {
          return recursiveIndex;
        }

        depth[0]--;
        siblingIndex = rightSiblings[siblingIndex];
      }

      return 0; // not found (including empty siblings)
    }
  }


  /**
   * Preorder: the node, then each child subtree. Returns the next free cursor.
   */
  private int fillDepthKeys(char startIndex, long[] depthKeys, int cursor) {
    depthKeys[cursor] = keys[startIndex];
    cursor++;

    // use the sibling iteration
    for (char siblingIndex = leftChildren[startIndex]; siblingIndex != 0; siblingIndex = rightSiblings[siblingIndex]) {
      cursor = fillDepthKeys(siblingIndex, depthKeys, cursor);
    }

    return cursor;
  }


  /**
   * There is no left-sibling link, so this scans rightSiblings for a slot pointing here, at linear
   * cost.
   */
  private char getLeftSiblingIndex(char index) {
    // search left sibling backward first, most likely to find sooner
    for (int i = index - 1; i >= 0; i--) {
      if (rightSiblings[i] == index) {
        return (char)i;
      }
    }

    // then search left sibling forward
    for (int i = index + 1; i < rightSiblings.length; i++) {
      if (rightSiblings[i] == index) {
        return (char)i;
      }
    }
    
    return 0; // no left sibling
  }

}
