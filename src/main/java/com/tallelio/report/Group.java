/*
 * Turns a table of rows into a tree of groups defined by configured levels. groupSort sorts the
 * rows by each level's source column, links the levels through prev and next, then walks the
 * sorted rows keeping one open node per level. Where a value changes, the outermost changed level
 * closes its node and every deeper one. Last-level Order leaves hold contiguous row ranges, and
 * upper-level Item branches hold children. staticSort then applies fixed positions, and setArea
 * flattens the tree.
 */
package com.tallelio.report;

import com.drariria.KingleException;
import com.drariria.util.Arr;
import com.drariria.util.Documents;
import com.drariria.util.Numbers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class Group{

	private final int index;
	private final int src;
	private final boolean desc;
	private final String[] orderString;
	private final int[] orderNumber;

	public final CellTable topCells,tailCells;

	private Group prev,next;

	public static final Group[] loadXML(final Element e,Styles styles){
		if(e==null) return new Group[0];
		final NodeList columnList=e.getElementsByTagName("group");
		final int groupLen=columnList.getLength();
		final Group[] groups=new Group[groupLen];
		for(int i=0;i<groupLen;i++)
			groups[i]=new Group((Element)columnList.item(i),i,styles);
		return groups;
	}

	/**
	 * Needs at least one row, since row 0 seeds the open nodes; data is sorted in place.
	 */
	public static final GroupItem[] groupSort(
		final Comparable[][] data,
		final Group[] groups
	){
		final int groupLen=groups.length;
		if(groupLen==0) return new GroupItem[0];

		// Rows sharing every outer key become adjacent; desc reverses only that level's
		// comparison.
		Arrays.sort(data,new Comparator(){
			public int compare(final Object o1,final Object o2){
				final Comparable[] c1=(Comparable[])o1;
				final Comparable[] c2=(Comparable[])o2;
				for(int i=0;i<groupLen;i++){
					final int src=groups[i].src;
					final int com=(groups[i].desc)?
							c2[src].compareTo(c1[src]):
							c1[src].compareTo(c2[src]);
					if(com!=0) return com;
				}
				return 0;
			}
		});

		// next must be set before newItem, which uses it to choose Item or Order; items holds each
		// level's open node at that level's index.
		GroupItem[] items=new GroupItem[groupLen];
		final int last=groupLen-1;
		for(int i=0;i<groupLen;i++){
			if(i!=0)
				groups[i].prev=groups[i-1];
			if(i!=(groupLen-1))
				groups[i].next=groups[i+1];
			items[i]=groups[i].newItem(data[0],0);
		}

		final ArrayList gis=new ArrayList();

		// Example with levels on columns 0 and 1 and sorted rows (A,x),(A,y),(B,x): row 1 changes
		// only column 1, closing leaf [0] into item A; row 2 changes column 0, closing leaf [1]
		// into A and A itself into the top list.
		for(int i=0;i<data.length;i++){
			if(i!=0)
				for(int j=0;j<groupLen;j++){
					final int c=groups[j].src;
					if(!data[i-1][c].equals(data[i][c])){
						final GroupItem gi=groups[j].grouping(data[i],i,items);
						// Closed top-level nodes go to the result; inner ones join the parent's
						// open node.
						if(j==0){
							gis.add(gi);
							break;
						}else{
							((Item)items[j-1]).list.add(gi);
							break;
						}
					}
				}
		}

		// Passing data.length closes the final leaf at the last row, and closes every level's open
		// node.
		gis.add(groups[0].grouping(data[data.length-1],data.length,items));

		groups[0].staticSort(gis);

		items=new GroupItem[gis.size()];
		gis.toArray(items);
		return items;
	}

	/**
	 * rowArea, startGroup and endGroup need room for every row index; rows are written in tree
	 * order, and each row marks the groups that start or end there.
	 */
	public static void setArea(final GroupItem[] items, final int[] rowArea, final GroupItem[] startGroup,final GroupItem[] endGroup){
		int num=0;
		for(int i=0;i<items.length;i++){
			final int[] rows=items[i].getRow(startGroup,endGroup);
			System.arraycopy(rows,0,rowArea,num,rows.length);
			num+=rows.length;

			startGroup[rows[0]]=items[i];
			endGroup[rows[rows.length-1]]=items[i];
		}
	}

	/**
	 * src is required; desc holds only for the exact value "1"; each order child needs a name and
	 * an integer rownum, or parseInt throws.
	 */
	private Group(final Element conf,final int index,Styles styles){
		this.index=index;
		this.src=Numbers.toInt(conf.getAttribute("src"),-1);
		if(src==-1) throw new KingleException("报表配置:[GROUPS] 格式错误",
			"[Group]属性 src 必须指定;\n"+
			"[GROUPS] 分组:"+index);
		final String descAttr=conf.getAttribute("desc");
		this.desc=(descAttr!=null&&descAttr.equals("1"));

		final NodeList orderList=conf.getElementsByTagName("order");
		final int orderCount=orderList.getLength();
		if(orderCount!=0){
			this.orderString=new String[orderCount];
			this.orderNumber=new int[orderCount];
			for(int i=0;i<orderCount;i++){
				final Element e=(Element)orderList.item(i);
				orderString[i]=e.getAttribute("name");
				orderNumber[i]=Integer.parseInt(e.getAttribute("rownum"));
			}
		}else{
			this.orderString=null;
			this.orderNumber=null;
		}

		topCells=getCellTable(Documents.getElement(conf,"head"),styles);
		tailCells=getCellTable(Documents.getElement(conf,"tail"),styles);
	}

	private GroupItem newItem(final Comparable[] c,final int i){
		if(next!=null) return new Item(c[src]);
		return new Order(c[src],i);
	}

	/**
	 * A leaf ends at i-1 and a fresh leaf starts at i; a branch first closes its child level
	 * recursively and keeps that child, so deeper levels close too.
	 */
	private GroupItem grouping(final Comparable[] c,final int i,final GroupItem[] items){
		if(next==null){
			final Order old=(Order)items[index];
			old.setEnd(i-1);
			items[index]=new Order(c[src],i);
			return old;
		}else{
			final Item old=(Item)items[index];
			old.list.add(next.grouping(c,i,items));
			items[index]=new Item(c[src]);
			return old;
		}
	}

	/**
	 * A null element gives null; a missing col throws, and load errors are rethrown with context.
	 */
	public static CellTable getCellTable(final Element e,Styles styles){
		if(e==null) return null;
		int colCount=Numbers.toInt(e.getAttribute("col"),-1);
		if(colCount==-1)
			throw new KingleException("报表配置:[GROUP] 格式错误",
				"[GROUP] HEAD 属性COL(列数) 必须填写");
		try{
			CellTable table=CellTable.loadXML(e.getChildNodes(),colCount,styles);
			table.parseValue();
			return table;
		}catch(KingleException ex){
			throw new KingleException("报表配置:[GROUP] 格式错误",
				"[GROUP] HEAD 标签内 :\n"+ex.getMessage());
		}
	}

	/**
	 * Children are reordered first; then each order entry hands the first node whose key text
	 * equals its name, along with its rownum, to Arr.move.
	 */
	public void staticSort(final ArrayList list){
		if(next!=null)
			for(int i=0;i<list.size();i++)
				next.staticSort(((Item)list.get(i)).list);

		if(orderNumber==null) return;

		for(int i=0;i<orderNumber.length;i++){
			final String key=orderString[i];
			for(int j=0;j<list.size();j++){
				if(((GroupItem)list.get(j))
					.getKey().toString().equals(key)){
					Arr.move(list,j,orderNumber[i]);
					break;
				}
			}
		}


	}


	/** 封装分组行.Group 内部类
	 */
	private class Order implements GroupItem{
		/**
		 * rows stays null until setEnd fills the range from start to the closing row.
		 */
		final Comparable key;
		final int start;
		int[] rows;

		Order(final Comparable key,final int i){
			this.key=key;
			this.start=i;
		}
		public int getIndex(){
			return index;
		}
		public int getSrc(){
			return src;
		}
		public Comparable getKey(){
			return key;
		}
		public int getRowCount(){
			return rows.length;
		}
		public int[] getRow(final GroupItem[] startGroup,final GroupItem[] endGroup){
			startGroup[rows[0]]=this;
			endGroup[rows[rows.length-1]]=this;
			return rows;
		}
		public int[] getRow(){ return rows; }
		public int getRowNumber(final boolean withHeadTail){
			int n=rows.length;
			if(withHeadTail&&topCells!=null)
				n+=topCells.getHeight();
			if(withHeadTail&&tailCells!=null)
				n+=tailCells.getHeight();
			return n;
		}
		/**
		 * Example: start 2 and end 4 give {2,3,4}.
		 */
		private void setEnd(final int end){
			final int len=end-start+1;
			rows=new int[end-start+1];
			for(int i=0;i<len;i++)
				rows[i]=start+i;
		}

		public GroupItem getFirst(){return null;}
		public GroupItem getLast(){return null;}
	}


	/** 封装分组行.Group 内部类
	 */
	private class Item implements GroupItem{
		final Comparable key;
		public final ArrayList list;
		int[] rows;

		Item(final Comparable key){
			this.key=key;
			this.list=new ArrayList();
		}
		public int getIndex(){
			return index;
		}
		public int getSrc(){
			return src;
		}
		public Comparable getKey(){
			return key;
		}
		public int getRowCount(){
			return rows.length;
		}
		public int[] getRow(){ return rows; }
		/**
		 * The result is cached, so later calls skip marking; marks set after the children leave
		 * this node, not a nested one, on its first and last rows.
		 */
		public int[] getRow(final GroupItem[] startGroup,final GroupItem[] endGroup){
			if(rows!=null) return rows;
			int size=0;
			for(int i=0;i<list.size();i++)
				size+=((GroupItem)list.get(i)).getRow(startGroup,endGroup).length;

			rows=new int[size];
			int num=0;
			for(int i=0;i<list.size();i++){
				final int[] arr=((GroupItem)list.get(i)).getRow(startGroup,endGroup);
				for(int j=0;j<arr.length;j++) rows[num++]=arr[j];
			}
			startGroup[rows[0]]=this;
			endGroup[rows[rows.length-1]]=this;
			return rows;
		}
		/**
		 * Children always add their head and tail; withHeadTail covers this level only.
		 */
		public int getRowNumber(final boolean withHeadTail){
			int n=0;
			for(int i=0;i<list.size();i++)
				n+=((GroupItem)list.get(i)).getRowNumber(true);
			if(withHeadTail&&topCells!=null)
				n+=topCells.getHeight();
			if(withHeadTail&&tailCells!=null)
				n+=tailCells.getHeight();
			return n;
		}

		public GroupItem getFirst(){return (GroupItem)list.get(0);}
		public GroupItem getLast(){return (GroupItem)list.get(list.size()-1);}
	}

}
