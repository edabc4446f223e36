/*
 * Rewrites marked-up SQL for a database dialect in one left-to-right scan. Quoted literals are
 * copied as they are. Each $[name] becomes gds.parseObjectName(name), or is dropped when there is
 * no schema. Each $name( ... ) call becomes a FunctionWrapper, and calls nest through a stack of
 * open calls. The collected pieces are then rendered through the dialect's function adapters.
 */
package com.evdedex.sql;

import java.util.ArrayList;
import java.util.LinkedList;

public class SQLParser {
	
	public static final int NONTYPE=0;
	
	public static final int QUOTE=1;
	
	public static final char quote1='\'';
	
	public static final char quote2='"';
	
	public static final boolean isBreak=true;
	
	/**
	 * Returns the length of the identifier after '$' when it runs straight into '(', e.g. 7 for
	 * "$getdate("; any other character, or the end of data, gives -1.
	 */
	private static int getFunctionLength(final char[] data,final int offset){
		for(int i=offset+1;i<data.length;i++){
			char c=data[i];
			if(c=='_' || c>='a' && c<='z' || c>='A' && c<='Z' || c>='0' && c<='9') continue;
			if(c=='(') return i-offset-1;
			return -1;
		}
		return -1;
	}
	
	/**
	 * Returns the length of the text between "$[" and the next ']', or up to the end of data when
	 * no ']' follows; -1 when '$' is not followed by '['.
	 */
	private static int getBaseNameLength(final char[] data,final int offset){
		//data[offset]不可能是']'
		if(data[offset+1]!='[') return -1;
		int i=offset+2;
		while(i<data.length){
			if(data[i]==']') break;
			i++;
		}
		return i-offset-2;
	}
	
	public static String parse(char[] data,GenericDataSource gds,Boolean hasSchema){
		int curType=NONTYPE;
		char quote=0;
		ArrayList<Object> topList=new ArrayList<Object>();
		LinkedList<FunctionWrapper> funcList=new LinkedList<FunctionWrapper>();
		StringBuffer sb=new StringBuffer();
		FunctionWrapper func=null;
		// Inside quotes everything up to the matching quote character is copied verbatim, so
		// markers inside string literals are left untouched.
		for(int i=0;i<data.length;i++){
			char curChar=data[i];
			if(curType==NONTYPE){
				if(curChar=='\'') quote='\'';
				else if(curChar=='"') quote='"';
				if(quote!=0){
					curType=QUOTE;
					sb.append(curChar);
					continue;
				}
				if(curChar=='$'){
					int l=getBaseNameLength(data,i);
					try{
						if(l>0){
							if(!hasSchema){
								// Skips $[name] plus one following character: for "$[plat].T", l
								// is 4, i becomes i+7 and the loop increment lands on 'T'.
								i=i+l+3;
								continue;
							}
							sb.append(gds.parseObjectName(String.copyValueOf(data,i+2,l)));
							i=i+l+2;
							continue;
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					l=getFunctionLength(data,i);
					if(l>0){
						FunctionWrapper fw=new FunctionWrapper(String.copyValueOf(data,i+1,l));
						String s=sb.toString();
						sb.setLength(0);
						// The enclosing call is pushed so its remaining arguments resume once this
						// call closes.
						if(func==null){
							topList.add(s);
							topList.add(fw);
							func=fw;
						}else{
							func.add(s);
							func.add(fw);
							funcList.add(func);
							func=fw;
						}
						i=i+l+1;
						continue;
					}
				}
				// A ')' closes the current call only when no plain parentheses are open inside it;
				// likewise only top-level commas split arguments.
				if(curChar==')' && func!=null){
					if(func.wrap<=0){
						String s=sb.toString();
						sb.setLength(0);
						func.add(s);
						func.next();
						if(funcList.size()>0){
							func=funcList.removeLast();
						}else func=null;
						continue;
					}
					func.wrap--;
				}
				if(curChar==',' && func!=null && func.wrap==0){
					String s=sb.toString();
					sb.setLength(0);
					func.add(s);
					func.next();
				}else{
					if(curChar=='(' && func!=null) func.wrap++;
					sb.append(curChar);
				}
			}else{
				if(curChar==quote){
					curType=NONTYPE;
					quote=0;
				}
				sb.append(curChar);
			}
		}
		topList.add(sb.toString());
		int len=topList.size();
		DialResource resource=gds.getResource();
		StringBuffer re=new StringBuffer();
		for(int i=0;i<len;i++){
			Object o=topList.get(i);
			if(o instanceof FunctionWrapper){
				re.append(((FunctionWrapper)o).getSQL(resource));
			}else re.append(o);
		}
		return re.toString();
	}
	
	private static class FunctionWrapper{
		String name;
		ArrayList<Object[]> topList=new ArrayList<Object[]>();
		ArrayList<Object> list=new ArrayList<Object>();
		int wrap=0;
		private FunctionWrapper(String name){this.name=name;}
		private void add(Object o){
			if(o.equals("")) return;
			list.add(o);
		}
		/**
		 * An argument is recorded even when all its pieces were empty, so $getdate() is rendered
		 * with one empty parameter.
		 */
		private void next(){
			topList.add(list.toArray());
			list.clear();
		}
		/**
		 * Nested calls render first; each argument's pieces are concatenated before the adapter
		 * registered for this name builds the SQL.
		 */
		private String getSQL(DialResource resource){
			FunctionAdapter func=resource.getFunctionAdapter(name);
			int size=topList.size();
			String[] params=new String[size];
			Object[] os;
			StringBuffer param;
			for(int i=0;i<size;i++){
				os=topList.get(i);
				param=new StringBuffer();
				for(int j=0;j<os.length;j++){
					if(os[j] instanceof FunctionWrapper) param.append(((FunctionWrapper)os[j]).getSQL(resource));
					else param.append(os[j]);
				}
				params[i]=param.toString();
			}
			return func.getSQL(name,params);
		}
	}
	
	public static void main(String[] args) {
	}
}
