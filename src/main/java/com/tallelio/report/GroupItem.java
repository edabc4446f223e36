/*
 * A node of Group's tree: leaves hold runs of sorted row indices; branches hold child nodes.
 */
package com.tallelio.report;

public interface GroupItem{

	public int getIndex();

	public int getSrc();
	public Comparable getKey();

	public int[] getRow();
	public int[] getRow(GroupItem[] startGroup,GroupItem[] endGroup);
	public int getRowNumber(final boolean withHeadTail);
	public int getRowCount();

	public GroupItem getFirst();
	public GroupItem getLast();
}
