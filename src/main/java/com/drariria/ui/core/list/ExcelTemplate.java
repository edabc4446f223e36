/*
 * Generates an .xls import template for a configured list, input or link-input program, and
 * imports filled-in templates back into the program's table or into a workflow data store. The
 * constructor resolves the program's columns and navigator preselections, then init builds the
 * sorted ExcelColumn arrays that both getModel and save rely on, so one column order governs the
 * template header and the cell positions read on upload. getModel writes one sheet per table, with
 * hidden sheets holding drop-down choices for dictionary, foreign-key and generated columns. save
 * reads the sheets back, validates and translates cells in preProcess, maps each row through the
 * inherited deal logic in getFinalResult, then inserts the rows in one transaction or stores them
 * in the workflow store. Errors collected by reportErr for a sheet stop the upload before that
 * sheet is written.
 */
package com.drariria.ui.core.list;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.database.AttributeDict;
import com.drariria.database.AttributeSequence;
import com.drariria.database.Column;
import com.drariria.database.Constraint;
import com.drariria.database.ConstraintType;
import com.drariria.database.DataType;
import com.drariria.database.MetaColumn;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.database.SpecialSet;
import com.drariria.dictionary.Dict;
import com.drariria.ui.core.CustomizeFactory;
import com.drariria.ui.core.CustomizeObject;
import com.drariria.ui.core.input.AbstractInput;
import com.drariria.ui.core.input.AbstractSave;
import com.drariria.ui.core.input.InputColumn;
import com.drariria.ui.core.linkinput.AbstractLinkInput;
import com.drariria.ui.core.linkinput.SubInput;
import com.drariria.ui.core.listinput.AbstractListInput;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.NavgatorHandler;
import com.drariria.ui.core.utils.Param;
import com.drariria.ui.core.utils.UUIDGenerator;
import com.drariria.ui.program.ProgramEvent;
import com.drariria.ui.workflow.RandomStore;
import com.drariria.unit.Unit;
import com.drariria.unit.UnitFactory;
import com.drariria.util.event.Event;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.workbench.ObjectManager;
import com.drariria.workbench.ProgramNode;
import com.drariria.workbench.program.ProgramType;
import com.torletor.api.core.model.CertManager;
import com.evdedex.EFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

import oracle.spatial.geometry.JGeometry;
import oracle.sql.STRUCT;

import org.apache.poi.hssf.usermodel.DVConstraint;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFDataValidation;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.util.CellRangeAddressList;

public class ExcelTemplate extends AbstractSave{
	
	/**
	 * Cache of lookup maps used while importing: the keys "dept", "org" and "user" hold name-to-id
	 * maps built once per instance, and the dictionary handler stores label-to-code maps under the
	 * column pname.
	 */
	private HashMap<String,HashMap<String,String>> colHash;
	/**
	 * Zero-based index into the data rows; reportErr turns it into the sheet row number, and
	 * getFinalResult uses it as the write index into its result array, so save resets it to 0
	 * before each getFinalResult call.
	 */
	protected int currentRow;//当前处理的行
	/**
	 * Distinct messages from reportErr; as a set, identical messages are kept once and their order
	 * is not kept when save joins them.
	 */
	HashSet<String> err;
	/**
	 * Main-table columns in template order after init has filtered and sorted them; column j of
	 * the template and of an uploaded sheet corresponds to excelColumns[j].
	 */
	private ExcelColumn[] excelColumns;
	AbstractList list=null;
	private String title;//程序名称
	private String objectId;//节点id
	private SimpleDateFormat dateFormatter;
	/**
	 * Count of reported errors; reportErr and preProcess stop recording once it exceeds 50, and
	 * save aborts when it is above 0.
	 */
	int errCounter=0;
	private CustomizeObject obj;
	/**
	 * Maps each program column's pname to its id; processColFormat drops every table column
	 * missing from it, unless the map is empty.
	 */
	private HashMap<String,String> showGridColumn;//显示出来的列，当要导入记录的列，在本数据中没有时，说明用户没填写，因该取消导入
	/**
	 * Maps a column pname to the value picked in the navigator; processColFormat removes these
	 * columns from the template and getFinalResult copies the values into every row. Stays null
	 * when export parameters are missing or the export table is unknown.
	 */
	private HashMap<String,String> expMap;//用于排除已经在导航数据中选择的列
	AbstractInput input=null;
	AbstractLinkInput linkInput=null;
	private ProgramType programType;
	
	/**
	 * Per sub-table counterpart of showGridColumn, keyed by sub table id; filled only for
	 * LINKINPUT programs.
	 */
	private HashMap<String,HashMap<String,String>> subShowGridColumn = new HashMap<String,HashMap<String,String>>();
	// 	用与linkinput 的 sublist
	private HashMap<String,ExcelColumn[]> subExcelColumns=new HashMap<String,ExcelColumn[]>();
	// 用与linkinput 的 sublist
	private HashMap<String,Column[]> subColumnsMap=new HashMap<String,Column[]>();
	// 用于linkinput 子表的 数据填充子标题
	private HashMap<String,String> subTitle=new HashMap<String,String>();
	
	/**
	 * The index refers to the sorted excelColumns array, so it is only meaningful after init; the
	 * memo appears under the header title on the next getModel.
	 */
	public void addExcelColumnMemo(int now, String kind, String value){
		excelColumns[now].addMemo(kind, value);
	}
	
	/**
	 * Order matters here: tableId, showGridColumn and expMap must be set before init, because init
	 * filters columns through them, and the before-init event sees this object before its column
	 * arrays exist.
	 */
	@SuppressWarnings("deprecation")
	public ExcelTemplate(Param param,String objectId){
		super(param);
		this.objectId=objectId;
		ProgramNode node=(ProgramNode)ObjectManager.getObject(objectId);
		title=node.getName();
		// The customization object is passed to every ProgramEvent fired by this class so
		// listeners can tell which program is involved.
		obj=CustomizeFactory.getCustomizeObject(param, node.getProgramType().toString(), objectId);
		String exportItem=param.getStr("exportItem");
		String exportData=param.getStr("exportData");
		String exportTab=param.getStr("exportTab");
		expMap=null;
		showGridColumn=new HashMap<String,String>();
		programType=node.getProgramType();
		// For LIST and LISTINPUT the table and columns come from the underlying list; a LISTINPUT
		// wraps its list and is unwrapped with getList.
		if(node.getProgramType()==ProgramType.LISTINPUT||node.getProgramType()==ProgramType.LIST){
			List rawList=(List)CustomizeFactory.getCustomizeObject(param, node.getProgramType().toString(), objectId);
			list=node.getProgramType()==ProgramType.LISTINPUT? ((AbstractListInput)rawList).getList():(AbstractList)rawList;
			setTableId(list.getTableId());
			ListColumn[] lc=list.getColumns();
			for(int i=0;i<lc.length;i++){
				showGridColumn.put(lc[i].getPname(), lc[i].getId()+"");
			}
		} else if(node.getProgramType()==ProgramType.INPUT){
			input=(AbstractInput)CustomizeFactory.getCustomizeObject(param, node.getProgramType().toString(), objectId);
			setTableId(input.getTableId());
			InputColumn[] ic = input.getColumns();
			for(int i = 0; i < ic.length; i++){
				showGridColumn.put(ic[i].getPname(), ic[i].getId() + "");
			}
		} else if(node.getProgramType()==ProgramType.LINKINPUT) {
			linkInput = (AbstractLinkInput)CustomizeFactory.getCustomizeObject(param, node.getProgramType().toString(), objectId);
			setTableId(linkInput.getMasterInput().getTableId());
			InputColumn[] ic = linkInput.getColumns();
			for(int i = 0; i < ic.length; i++){
				showGridColumn.put(ic[i].getPname(), ic[i].getId() + "");
			}
			// Each sub input gets its own pname-to-id map so its sheet is filtered against its own
			// program columns.
			SubInput[] subs = linkInput.getSubInput();
			for (int i = 0; i < subs.length; i++) {
				subTitle.put(subs[i].getTableId(), subs[i].getTitle()); 
				HashMap<String, String> subColumnMap = new HashMap<String,String>();
				InputColumn[] ics = subs[i].getColumns();
				for(int j = 0; j < ics.length; j++){
					subColumnMap.put(ics[j].getPname(), ics[j].getId() + "");
				}
				subShowGridColumn.put(subs[i].getTableId(), subColumnMap);
			}
		}
		
		MetaTable mt=MetaFactory.getMetaTable(tableId);
		// The navigator preselection applies only when all three export parameters are present and
		// exportTab is not empty.
		if(exportItem!=null&&exportData!=null&&exportTab!=null&&exportTab.length()>0){
			MetaTable et=MetaFactory.getObject(exportTab);
			if(et!=null){
				expMap=NavgatorHandler.getExportMap(exportItem, exportData);
				MetaColumn col=null;
				// The navigator map is keyed by the export table's column names; for each foreign
				// key of this table pointing at exportTab, the entry is re-keyed under this
				// table's referencing column so filtering by this table's pnames finds it, e.g.
				// key parent_id in the export table, referenced here by dept_pid, becomes
				// dept_pid.
				for(Constraint c:mt.getForeignKeyAndReference()){
					if(exportTab.equals(c.getLinkTable())){
						col=et.getColumn(c.getLinkColumn());
						if(col!=null&&!col.getPname().equals(mt.getColumn(c.getColumnId()).getPname())&&expMap.containsKey(col.getPname())){
							expMap.put(mt.getColumn(c.getColumnId()).getPname(), expMap.get(col.getPname()));
							expMap.remove(col.getPname());
						}
					}
				}
			}
		}
		// Listeners can adjust parameters or this object before the columns are built.
		ProgramEvent.fire(new Event("EXECL_DOWNLOND_BEFORE_INIT",obj, this, param));
		// init reads expMap and showGridColumn, which are set above.
		init(param);
		colHash=new HashMap<String,HashMap<String,String>>();
		// Uploads through this class are processed as inserts, which the AutoIncrease and
		// RandomString handlers check.
		isInsert=true;
		err=new HashSet<String>();
		// Used for date-formatted numeric cells; the slash layout matches the format examples
		// shown in header memos.
		dateFormatter=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		ProgramEvent.fire(new Event("EXECL_DOWNLOND_AFTER_INIT",obj, this, param));
	}
	
	@Override
	protected boolean beforeDeal(Param param, Column c) throws Exception {
		return true;
	}
	@Override
	protected void execute(Param param) throws Err {
	}
	
	/**
	 * Normalises full-width input before trimming: the ideographic space U+3000 becomes an ASCII
	 * space, and full-width forms U+FF01 to U+FF5E are shifted down by 0xFEE0 to ASCII, e.g.
	 * full-width '１' (0xFF11) becomes '1' (0x31). A value empty after trimming becomes null, so
	 * blank cells and cells of spaces look the same to callers.
	 */
	protected String fullTrim(String cellValue){
		if(cellValue!=null){
			char[] chars=cellValue.toCharArray();
			for(int i=0;i<chars.length;i++){
				if(chars[i]=='　'){
					chars[i]=' ';
				}else{
					if(chars[i]>0xff00&&chars[i]<0xff5f){
						chars[i]=(char) (chars[i]-0xfee0);
					}
				}
			}
			cellValue=new String(chars).trim();
			if(cellValue.length()==0){
				cellValue=null;
			}
			return cellValue;
		}else{
			return cellValue;
		}
	}
	
	/**
	 * Reads any cell as text so preProcess can validate uniformly; cell types other than numeric,
	 * string and formula yield null, and every result passes through fullTrim.
	 */
	protected String getCellStringValue(HSSFCell cell){
		if(cell==null) return null;
		String cellValue=null;
		switch(cell.getCellType()){
			case HSSFCell.CELL_TYPE_NUMERIC:
				// Date-formatted numbers are rendered through dateFormatter rather than as their
				// serial number.
				if(HSSFDateUtil.isCellDateFormatted(cell)){
					cellValue=(dateFormatter.format(DateUtil.getJavaDate(cell.getNumericCellValue())));
				}else{
					// Cells whose style has data format index 0x0a have their value scaled by 100
					// first, e.g. 0.25 is read as "25".
					if(cell.getCellStyle().getDataFormat() == 0x0a){
						cellValue=doubleToString(cell.getNumericCellValue()*100);
					}else{
						cellValue=doubleToString(cell.getNumericCellValue());
					}
				}
				break;
			case HSSFCell.CELL_TYPE_STRING:
				cellValue=cell.getStringCellValue();
				// Whitespace-only strings become null.
				if(cellValue.trim().equals("")||cellValue.trim().length()<=0){
					cellValue=null;
				}
				break;
			// Reading as a string is tried first; when that throws, the cell is switched to
			// numeric instead. Both conversions change the cell type inside the loaded workbook,
			// not just the returned text.
			case HSSFCell.CELL_TYPE_FORMULA:
				try{
					cell.setCellType(HSSFCell.CELL_TYPE_STRING);
					cellValue=String.valueOf(cell.getStringCellValue());
				}catch(IllegalStateException e){
					cell.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
					cellValue=doubleToString(cell.getNumericCellValue());
				}
				break;
		}
		return fullTrim(cellValue);
	}
	
	/**
	 * Goes through String.valueOf and BigDecimal so large values print without an exponent, then
	 * drops a trailing ".0": 12.0 gives "12", 1.0E10 gives "10000000000", 12.5 stays "12.5".
	 */
	private String doubleToString(double d){
		String v=new BigDecimal(String.valueOf(d)).toPlainString();
		if(v.charAt(v.length()-1)=='0'&&v.charAt(v.length()-2)=='.'){
			v=v.substring(0,v.length()-2);
		}
		return v;
	}
	/**
	 * Matches by reference against excelColumns so error messages use the template header title;
	 * columns not in the template fall back to the column's logical name.
	 */
	private String getColumnTitle(Column c){
		for(ExcelColumn e:excelColumns){
			if(e.col==c) return e.title;
		}
		return c.getLname();
	}
	
	/**
	 * The main sheet is created first, so it is sheet 0, which save reads as main data. LINKINPUT
	 * then adds one sheet per sub input whose dir id is empty, titled as the sub input, and save
	 * finds those sheets by the same titles. Failures are rethrown as an Err.
	 */
	public void getModel(Param param,OutputStream os){
		try{
			HSSFWorkbook wb=new HSSFWorkbook();
			if(programType==ProgramType.LISTINPUT||programType==ProgramType.LIST || programType == ProgramType.INPUT){
				processModel(param, wb, title, tableId, excelColumns);
			} else if (programType == ProgramType.LINKINPUT){
				processModel(param, wb, title, tableId, excelColumns);				
				SubInput[] subs = linkInput.getSubInput();
				for (int i = 0; i < subs.length; i++) {
					ExcelColumn[] subexcelCols = this.subExcelColumns.get(subs[i].getTableId());
					if(subs[i].getDirId().isEmpty()){
						processModel(param, wb, subs[i].getTitle(), subs[i].getTableId(), subexcelCols);
					}
				}
			}
			wb.write(os);			
		}catch(Exception e){
			e.printStackTrace();
			throw new Err(Err.OPERATION_ERROR, e);
		}
	}
	
	/**
	 * 按照excelColumn组成的数据，生成Excel
	 */
	public void processModel(Param param, HSSFWorkbook wb, String sheetTitle, String tabId , ExcelColumn[] excelCols){
		// Writes row 0 with one header cell per ExcelColumn, sets per-column default formats and
		// widths, and attaches drop-down validations backed by hidden sheets. The index i used for
		// cells, styles and validations is the position in excelCols, which is also the position
		// getExcelData reads on upload.
		try{
			HSSFSheet sheet=wb.createSheet();
			wb.setSheetName(wb.getSheetIndex(sheet), sheetTitle);
			HSSFCellStyle style=wb.createCellStyle();
			style.setBorderBottom(HSSFCellStyle.BORDER_THIN);
			style.setBorderLeft(HSSFCellStyle.BORDER_THIN);
			style.setBorderRight(HSSFCellStyle.BORDER_THIN);
			style.setBorderTop(HSSFCellStyle.BORDER_THIN);
			style.setAlignment(HSSFCellStyle.ALIGN_CENTER);
			style.setWrapText(true);
			style.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
			HSSFFont font=wb.createFont();
			font.setFontName("宋体");
			font.setFontHeightInPoints((short)13);
			 //加粗样式
			font.setBoldweight((short)600);
			style.setFont(font);
			// Grey memo text; memoSupFont is the same but raised, for the superscript parts of
			// unit memos.
			HSSFFont memoFont=wb.createFont();
			memoFont.setFontName("宋体");
			memoFont.setFontHeightInPoints((short)10);
			memoFont.setColor(HSSFColor.GREY_50_PERCENT.index);
			HSSFFont memoSupFont=wb.createFont();		
			memoSupFont.setFontName("宋体");
			memoSupFont.setFontHeightInPoints((short)10);
			memoSupFont.setColor(HSSFColor.GREY_50_PERCENT.index);
			memoSupFont.setTypeOffset(HSSFFont.SS_SUPER);
			HSSFRow row0=sheet.createRow(0);
			// Tall header row so the title, a blank line and the bracketed memo fit.
			row0.setHeight((short)850);
			HSSFCell cell=null;
			MetaTable mainTab=MetaFactory.getObject(tabId);
			Constraint[] fks=mainTab.getForeignKeyAndReference();
			// 以外键名为key，有相同外键名的就是多列对应主表同一个列，计算外键名的总数用来判断
			HashMap<String,Integer> fcCount=new HashMap<String, Integer>();
			for(int i=0; i<fks.length; i++){
				if(fcCount.containsKey(fks[i].getConstraintName())){
					int colCount = fcCount.get(fks[i].getConstraintName());
					fcCount.remove(fks[i].getConstraintName());
					fcCount.put(fks[i].getConstraintName(), colCount+1);
				}else{
					fcCount.put(fks[i].getConstraintName(), 1);
				}
			}
			// Only constraints whose name occurs once, i.e. single-column keys, are kept, and fk
			// collects the kept ForeignKey constraints; a two-column key named fk_ab counts 2 and
			// both its entries are dropped.
			ArrayList<Constraint> fk=new ArrayList<Constraint>();
			ArrayList<Constraint> restFks=new ArrayList<Constraint>();
			for(int i=0; i<fks.length; i++){
				int colCount = fcCount.get(fks[i].getConstraintName());
				if(colCount==1){
					restFks.add(fks[i]);
					if(fks[i].getConstraintType()==ConstraintType.ForeignKey){
						fk.add(fks[i]);
					}
				}
			}
			// A Reference entry is dropped when a single-column ForeignKey exists on the same
			// column id, leaving one constraint per column. The scan stops at the first
			// non-Reference entry, so only Reference entries at the start of the array are
			// checked.
			for(int n=0; n<fks.length; n++){
				if(fks[n].getConstraintType()==ConstraintType.Reference){
					for(int j=0; j<fk.size(); j++){
						if(fk.get(j).getColumnId()==fks[n].getColumnId()){
							restFks.remove(fks[n]);
						}
					}
				}else{
					break;
				}
			}
			fks=restFks.toArray(new Constraint[restFks.size()]);
			
			// Default column styles govern what users type below the header: VARCHAR and DATE
			// columns use the text format "@", so entries such as codes with leading zeros stay as
			// typed, and FLOAT columns get a fixed-decimal format, e.g. 2 decimal digits gives
			// "0.00".
			for(int i=0;i<excelCols.length;i++){
				if(excelCols[i].col.getDataType() == DataType.VARCHAR
						||excelCols[i].col.getDataType() == DataType.DATE){
					CellStyle myVarcharStyle = wb.createCellStyle();
					HSSFDataFormat myFormat = wb.createDataFormat();
					myVarcharStyle.setDataFormat(myFormat.getFormat("@"));//按照文本存进去
					sheet.setDefaultColumnStyle(i, myVarcharStyle);
				}
				else if(excelCols[i].col.getDataType() == DataType.FLOAT){
					CellStyle myFloatStyle = wb.createCellStyle();
					int digits = excelCols[i].col.getDecimalDigits();//小数位数
					String fm = "0.";
					for(int d=0;d<digits;d++){
						fm += "0";
					}
					HSSFDataFormat myFormat = wb.createDataFormat();
					myFloatStyle.setDataFormat(myFormat.getFormat(fm));
					sheet.setDefaultColumnStyle(i, myFloatStyle);
				}
				
				String hidename="";
				// Generated-key columns get a list of pre-generated values only on the LINKINPUT
				// main table; the list length comes from the rowNum request parameter.
				if(excelCols[i].col.getSpecialSet() == SpecialSet.RandomString){ // RandomString
					if(programType == ProgramType.LINKINPUT && excelCols[i].col.getTable().getId().equals(tableId)){// 只是主表才执行
						int rowNum=param.getInt("rowNum");
						String[][] arr =new String[rowNum][1];
						UUIDGenerator u=new UUIDGenerator();
						for(int m=0;m<rowNum;m++){
							arr[m][0]=String.valueOf(u.generate());
						}
						excelCols[i].addMemo("随机字符串", null);
						// The hidden sheet and its workbook name are both tablePname_columnPname,
						// and the validation formula refers to that name.
						hidename=mainTab.getPname()+"_"+excelCols[i].col.getPname();
						creatHideSheet(wb, hidename, arr, 0);
						DataValidation data_validation_list = getDataValidationByFormula(hidename, i);
						sheet.addValidationData(data_validation_list);
					}
				} else if(excelCols[i].col.getSpecialSet() == SpecialSet.AutoIncrease){
					// 只是主表才执行
					if(programType == ProgramType.LINKINPUT && excelCols[i].col.getTable().getId().equals(tableId)){
						int rowNum=param.getInt("rowNum");
						String[][] arr =new String[rowNum][1];
						AttributeSequence att=(AttributeSequence) excelCols[i].col.getAttribute("sequence");
						for(int m=0;m<rowNum;m++){
							arr[m][0]=String.valueOf(att.getNext(param.getConnection("plat")));
						}
						excelCols[i].addMemo("随机字符串", null);
						hidename=mainTab.getPname()+"_"+excelCols[i].col.getPname();
						creatHideSheet(wb, hidename, arr, 0);
						DataValidation data_validation_list = getDataValidationByFormula(hidename, i);
						sheet.addValidationData(data_validation_list);	
					}
				} else if(excelCols[i].col.getSpecialSet() == SpecialSet.Dict){
					isSpecialSetDict(excelCols[i], param, sheet, i, 0);
				}else if(excelCols[i].col.hasForeignKey()){
					for(int j=0; j<fks.length; j++){
						if(fks[j].getColumnId()==excelCols[i].col.getId()){
							if(ProgramEvent.fire(new Event("EXECL_DOWNLOND_NOT_PRIMARYKEY_AND_ADD_FOREIGNKEY",obj, this, param, excelCols[i].col, sheet, i))){
								MetaTable mt=MetaFactory.getObject(fks[j].getLinkTable());
								if(mt!=null){
									MetaColumn mc = mt.getColumn(fks[j].getLinkColumn());
									if (mc != null) {
										// The linked table's signed column supplies the values
										// users pick, which preProcess later translates back to
										// key values. If that column is itself a dictionary, the
										// dictionary list is used in mode 1, filtered to entries
										// matching values present in the linked table.
										MetaColumn msc=mt.getSignedColumn();
										if(msc!=null){
											if(msc.getSpecialSet()==SpecialSet.Dict){
												isSpecialSetDict(new ExcelColumn(msc.getLname(), msc.isNotNull(), msc), param, sheet, i, 1);
												break;
											}
											String[][] arr=null;							
											StringBuilder sql=new StringBuilder();
											// Lists non-null signed-column values of the linked
											// table, narrowed by the program's navigator
											// condition; an empty result only adds a memo that no
											// linked data was found.
											sql.append("select a.").append(msc.getPname()).append(" from $[").append(mt.getDblink()).append("].");
											sql.append(mt.getPname()).append(" a  where (a.").append(msc.getPname()).append(" is not null)");
											CoreUtils.appendWhereClause(sql,
													NavgatorHandler.generateProgramCondition(param, mt, objectId, "a"),
													true);
											arr=param.getConnection(mt.getDblink()).get(sql.toString());
											if(arr!=null){
												if(arr.length>0){
													excelCols[i].addMemo("关联表："+mt.getLname(), null);
													hidename=mainTab.getPname()+"_"+excelCols[i].col.getPname();
													creatHideSheet(wb, hidename, arr, 0);
													DataValidation data_validation_list = getDataValidationByFormula(hidename, i);
													sheet.addValidationData(data_validation_list);
												}else{
													excelCols[i].addMemo("关联表："+mt.getLname()+"，未找到关联数据", null);
												}
											}
											break;
										}else{
											excelCols[i].addMemo("关联表："+mt.getLname()+"，未设置标识列", null);
										}
									}
								}
							}
							break;
						}
					}
				}
				cell=row0.createCell(i);
				cell.setCellValue(excelCols[i].getTitle(font, memoFont, memoSupFont));
				cell.setCellStyle(style);
			}
			// Widths are set after all memos exist, because getWidth measures the memo text too.
			for(int i=0;i<excelCols.length;i++){
				sheet.setColumnWidth(i, excelCols[i].getWidth());
			}
		}catch(Exception e){
			throw new Err(Err.OPERATION_ERROR,e);
		}
	}
	/**
	 * Turns the column's dictionary into entries of the form label{code} joined by "::", writes
	 * them to a hidden sheet and adds a list validation on sheet column nc. ty 0 keeps every
	 * entry; ty 1 keeps only entries containing, after their first character, a value found in
	 * that column of the column's own table. Exceptions are printed and swallowed, leaving the
	 * column without a list, and the platform connection is closed in every case.
	 */
	public static void isSpecialSetDict(ExcelColumn ec,Param param,HSSFSheet sh,int nc,int ty){
		MetaTable mainTab=ec.col.getTable();
		AttributeDict ad=(AttributeDict) ec.col.getAttribute("option_id");
		if(ad!=null){
			Connection conPlat=param.getConnection("plat");
			try{
				Dict cd=ad.getDict(conPlat);
				StringBuilder js = new StringBuilder(20);
				ec.addMemo(" 字典 ："+cd.getName(), null);
				switch(cd.getType().getValue()) {
				// Type 1 keeps the dictionary's own option order.
				case 1:
					for(int j=0;j<cd.getOptionsArray().length;j++){
						js.append("::"+cd.getOptionsArray()[j][1]+"{"+cd.getOptionsArray()[j][0]+"}");
				    }
					break;
				// Type 2 is hierarchical: sorting puts each parent before its children, and
				// getLength lists per-level segment lengths, e.g. "2,2" means 2-character codes at
				// the top level and 4 at the second. Only leaves are emitted, prefixed by their
				// ancestors' labels joined with "--": 01 A, 0101 B, 0102 C, 02 D yields
				// A--B{0101}, A--C{0102} and D{02}, while A itself is not selectable.
				case 2:
					String[][] dd=cd.getOptionsArray();
					dictDataSort(dd, new int[1]);
					int[] dt=new int[cd.getLength().split(",").length];
					int dtMaxLen=0;
					for(int n=0;n<cd.getLength().split(",").length;n++){
						dt[n]=Integer.parseInt(cd.getLength().split(",")[n]);
						dtMaxLen+=dt[n];
					}
					String s="";
					boolean emit=false;
					
					try{
						for(int n=0; n<dd.length; n++){
							// prefixLen is the code length at level m; entry n sits at the level
							// whose prefixLen equals its code length.
							int prefixLen=0; //前缀长度 
							for(int m=0;m<dt.length; m++){
								prefixLen+=dt[m];
								// A top-level code restarts the ancestor path.
								if(dd[n][0].length()==dt[0]){
									s="";
								}
								if(dd[n][0].length()==prefixLen){
									int lastN= n>0? n-1: 0; //前一个
									int nextN= n==dd.length-1? n: n+1; //下一个
									// Codes longer than dtMaxLen match no level and are skipped
									// when picking the neighbours.
									while(dd[lastN][0].length()>dtMaxLen && lastN>-1){
										lastN--;
									}
									while(dd[nextN][0].length()>dtMaxLen && nextN<dd.length){
										nextN++;
									}
									
									// 处理 前一个 是否 减  层级  比如适合等级 减去级别
									/* 例子  0100-01 口腔科 0100-02 口腔内科 0201-发热门诊 0201-01  发热内科楼 
									* 0100-01 拼接正确情况  前街 + 自身 
									* 0100-02 拼接时 发生以下 临时计算 
									* lastN = n-1  // 下标 从 n-1  到 n  区间内 等级 减少 
									* 从 n-1 开始   获取 字符串  进行 substring 截取。 数量 等于   n 的 dd的长度去掉当前长度
									*/
									if(!"".equals(s)){
										if(n>0){ // 不是第一个字典
											if(dd[n][0].length()<dd[lastN][0].length()){ // 前一个 > 当前一个
												String[] arr=s.split("--");
												s="";
												// 下面步骤 前一个计算长度-当前计算长度  对比 得出 前一个
												int index=dd[lastN][0].length()-dd[n][0].length();
												int count=0;
												// n 为当前循环的Dict
												// m为当前循环 dt (dict 能分割多个 前缀)
												// 以dict 为基准 加上 长度 
												int sum=m;
												// Counts how many levels were left: starting after
												// level m, segment lengths are subtracted until the
												// length difference is used up. With lengths
												// "2,2,2", going from 010101 back to 0102 leaves one
												// level, so the last label is removed and the path
												// --A--B becomes --A.
												while(index!=0){
													sum+=1;
													index-=dt[sum];
													count++;
													if(index==0){
														break;
													}
												} 
												//重新拼接s 
												for(int k=0;k<arr.length-count;k++){
													if(!"".equals(arr[k])){
														s+="--"+arr[k];
													}
												}
											}
										}
									
									}
									//处理结束
									
									if(n==dd.length-1){ // 结尾
										emit=true;
									}else{
										// An entry whose next neighbour is its direct child adds
										// its label to the path and is not emitted itself; any
										// other entry is emitted as a leaf.
										if(dd[nextN][0].length()>dd[n][0].length() && // 下一个 > 当前一个 就是下一个是有子级
												(dd[nextN][0].length()==prefixLen+(m+1>=dt.length?0:dt[m+1])) // 下一个 是直接子级
												){ 
											s+="--"+dd[n][1];
											emit=false;
										}else{
											emit=true;
										}
									}
									break;
								}
							}
							if(emit){
								// The path keeps a leading "--", which substring(2) strips, e.g.
								// path --A and label B give A--B{0101}.
								js.append("::"+((s.length()>2? s.substring(2)+"--" :s) +dd[n][1]+"{"+dd[n][0]+"}"));
								emit=false;
							}
						}
					}catch(Exception e){
						// The memo note is added before rethrowing; the outer catch prints the
						// error.
						ec.memo.append("字典值设置错误");
						throw new Err(Err.DEFINED_ERROR,"字典值设置错误",e);
						
					}
					
					break;
				case 3:
					// Type 3 is sorted by code and listed without hierarchy.
					String[][] dictdata=cd.getOptionsArray();
					dictDataSort(dictdata, new int[1]);
					for(int j=0;j<dictdata.length;j++){
						js.append("::"+dictdata[j][1]+"{"+dictdata[j][0]+"}");
					}
					break;
				}
			    // With no entries the column only gets a memo. Otherwise the leading "::" is
			    // removed before splitting so the first element is not empty.
			    if(js.toString().indexOf("::")!=-1){
			            //前台传来的值
				    	String[] jsA=js.toString().substring(2).split("::");
				    	switch(ty){
				    	// Queries distinct values of the column in its own table, which in the
				    	// foreign-key case is the linked table's signed column.
				    	case 1:
					    	// 当where条件为值引用或未设置，过滤显示
					    	String[][] arr =param.getConnection(ec.col.getTable().getDblink()).get("select distinct "+ec.col.getPname()+" from $["+ec.col.getTable().getDblink()+"]."+ec.col.getTable().getPname());
					    	ArrayList<String> al=new ArrayList<String>();
					    	int newlen=0;
					    	for(String str:jsA){
					    		for(int idx=0;idx<arr.length;idx++){
					    			if(arr[idx][0]!=null&&str.indexOf(arr[idx][0])>0){
					    				al.add(str);
					    				newlen++;
					    				break;
					    			}
					    		}
					    	}
					    	jsA=al.toArray(new String[newlen]);
					    	break;
				    	}
						// The name uses the column's own table, so for a foreign key it is the
						// linked table's name rather than that of the sheet's table.
						String hidename=mainTab.getPname()+"_"+ec.col.getPname();
				    	creatHideSheet(sh.getWorkbook(), hidename, jsA);
						DataValidation data_validation_list = getDataValidationByFormula(hidename, nc);
						sh.addValidationData(data_validation_list);
			    }else{
					ec.addMemo("未找到对应规范值", null);					    
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				conPlat.close();
			}
		}
	}
	/**
	 * Copies one column of a result table, e.g. the first column of a query result, into a
	 * one-dimensional list.
	 */
	public static void creatHideSheet(HSSFWorkbook wb, String nameName, String[][] dd, int column) {
		String[] arr = new String[dd.length];
		for(int i=0;i<dd.length;i++){
			arr[i] = dd[i][column];
		}
		creatHideSheet(wb, nameName, nameName, arr);
	}
	public static void creatHideSheet(HSSFWorkbook wb, String nameName, String[] dd) {
		creatHideSheet(wb, nameName, nameName, dd);
	}
	/**
	 * Sheet names are cut to their last 31 characters, the longest Excel allows, and the workbook
	 * name takes the same text so that getDataValidationByFormula, which cuts the same way, refers
	 * to it. Values go to column A, one per row, and the name covers exactly those rows, e.g. 3
	 * values give $A$1:$A$3.
	 */
	public static void creatHideSheet(HSSFWorkbook wb, String hideSheetName, String nameName, String[] dd) {
		if(hideSheetName.length()>31){
			hideSheetName=hideSheetName.substring(hideSheetName.length()-31);
		}
		nameName=hideSheetName;
		// Sheet names must be unique within a workbook, so the table-and-column name passed in
		// must not repeat.
		HSSFSheet hideselectinfosheet = wb.createSheet(hideSheetName);
		creatRow(hideselectinfosheet,dd);
		wb.setSheetHidden(wb.getSheetIndex(hideSheetName), true);
		Name name = wb.createName();
		name.setNameName(nameName);
		name.setRefersToFormula(hideSheetName+"!$A$1:$A$"+dd.length);
	}
	
	/**
	 * Restricts one column, from index 1 (just below the header) to index 65535, the last row of
	 * the .xls format, to values from the named list.
	 */
	public static DataValidation getDataValidationByFormula(String formulaString, int naturalColumnIndex) {
		if(formulaString.length()>31){
			formulaString=formulaString.substring(formulaString.length()-31);
		}
		DVConstraint constraint = DVConstraint.createFormulaListConstraint(formulaString);
		int firstRow = 1;
		int lastRow = 0xFFFF;//65535
		int firstCol = naturalColumnIndex;
		int lastCol = naturalColumnIndex;
		CellRangeAddressList regions = new CellRangeAddressList(firstRow, lastRow, firstCol, lastCol);
		DataValidation data_validation_list = new HSSFDataValidation(regions, constraint);
		return data_validation_list;
	}
	
	/**
	 * Writes values top-down into column 0 from row 0; null or empty input writes nothing.
	 */
	public static void creatRow(HSSFSheet hsn, String[] dd) {
		if(dd!=null&&dd.length>0){
			int i=0;
			HSSFRow fr;
			HSSFCell fc;
			for(String cellValue:dd){
				fr = hsn.createRow(i++);
				fc = fr.createCell(0);
				fc.setCellValue(cellValue);
			}
		}
	}
	/**
	 * Sorts rows in place, comparing in turn the strings at each index listed in order; callers
	 * pass new int[1], i.e. only index 0, the code. String.compareTo puts "0102" before "02" and a
	 * prefix before its extensions.
	 */
	public static void dictDataSort(final String[][] ob,final int[] order){
		java.util.Arrays.sort(ob, new Comparator<Object>(){
			public int compare(Object o1, Object o2) {
				String[] one = (String[])o1;
				String[] two = (String[])o2;
				for(int i=0;i<order.length;i++){
					int k=order[i];
					if(one[k].compareTo(two[k])>0){
						return 1;
					}else if(one[k].compareTo(two[k])<0){
						return -1;
					}
				}
				return 0;
			}
		});
	}
	
	public String getTitle(){
		return title;
	}

	@Override
	protected Object[] getValueArray(Param param) {
		return null;
	}
	
	@Override
	protected void init(Param param) throws Err {
		// Builds the column model shared by template and upload. columns, used by the inherited
		// logic and getFinalResult, keeps every gathered column in gathering order, while
		// excelColumns is then filtered, annotated and sorted; the two arrays differ in length and
		// order, so result rows follow columns while sheet cells follow excelColumns.
		ArrayList<ExcelColumn> restColumns=new ArrayList<ExcelColumn>();
		
		if(programType==ProgramType.LISTINPUT || programType == ProgramType.LIST){
			for(ListColumn l:list.getColumns()){
				ExcelColumn e=new ExcelColumn(l.getTitle(), l.isNotNull(), l.getMetaColumn());
				restColumns.add(e);
			}
		} else if(programType == ProgramType.INPUT){
			for(InputColumn ic : input.getColumns()){
				ExcelColumn e = new ExcelColumn(ic.getTitle(), ic.isNotNull(), ic.getMetaColumn());
				restColumns.add(e);
			}
		} else if(programType == ProgramType.LINKINPUT){
			for(InputColumn ic : linkInput.getColumns()){
				ExcelColumn e = new ExcelColumn(ic.getTitle(), ic.isNotNull(), ic.getMetaColumn());
				restColumns.add(e);
			}			
		}
		// Table columns the program does not configure come first, configured columns last.
		ArrayList<ExcelColumn> cs=getExcelColumn(param,tableId,restColumns);
		columns = new Column[cs.size()];
		for(int i=0;i<columns.length;i++){
			columns[i]=cs.get(i).col;
		}
		
		processColFormat(param,cs,showGridColumn);//过滤掉不需要显示的列，并标注该列的格式
		processColUnit(param,cs);//标记单位,是否必填
		excelColumns=cs.toArray(new ExcelColumn[cs.size()]);//存储到类中，上传提交的时候需要使用
   		// Sorting after filtering puts keys and required columns leftmost in the template.
   		excelColumns=resortExcelColumn(excelColumns);
		// 子表也按同样方式生成各自的列
		if(programType == ProgramType.LINKINPUT){
   			SubInput[] subs = linkInput.getSubInput();
   			for (int i = 0; i < subs.length; i++) {
   				ArrayList<ExcelColumn> subRestColumns=new ArrayList<ExcelColumn>();
   				for(InputColumn ic : subs[i].getColumns()){
   					ExcelColumn e = new ExcelColumn(ic.getTitle(), ic.isNotNull(), ic.getMetaColumn());
   					subRestColumns.add(e);
   				}
   				ArrayList<ExcelColumn> subcs=getExcelColumn(param,subs[i].getTableId(),subRestColumns);
   				Column[] subColumns = new Column[subcs.size()];
				for(int j=0;j<subColumns.length;j++){
					subColumns[j]=subcs.get(j).col;
				}
				subColumnsMap.put(subs[i].getTableId(), subColumns);				
				
				processColFormat(param,subcs,subShowGridColumn.get(subs[i].getTableId()));//过滤掉不需要显示的列，并标注该列的格式
				processColUnit(param,subcs);//标记单位,是否必填
				ExcelColumn[] subexcelCols=subcs.toArray(new ExcelColumn[subcs.size()]);//存储到类中，上传提交的时候需要使用
		   		subexcelCols=resortExcelColumn(subexcelCols);
		   		subExcelColumns.put(subs[i].getTableId(), subexcelCols);		   		
   			}
		}
	}

	/**
	 * Adds each table column the program does not configure, except BLOB and GEOMETRY, titled with
	 * its logical name, then appends the configured columns. Matching is by reference, so a
	 * configured column is only recognised if it is the same MetaColumn instance.
	 */
	private ArrayList<ExcelColumn> getExcelColumn(Param param, String tabId, ArrayList<ExcelColumn> restColumns){
		ArrayList<ExcelColumn> cs=new ArrayList<ExcelColumn>();//所有excel列的集合
		MetaTable mt=MetaFactory.getMetaTable(tabId);
		for(MetaColumn c:mt.getColumns()){
			DataType type=c.getDataType();//BLOB,GEOMETRY类型无法上传，去掉
			boolean exists=type == DataType.BLOB ||type == DataType.GEOMETRY;
			for(ExcelColumn e:restColumns){
				if(e.col==c){
					exists=true;
					break;
				}
			}
			if(!exists){
				ExcelColumn e=new ExcelColumn(c.getLname(), c.isNotNull(), c);
				cs.add(e);
			}
		}
		cs.addAll(restColumns);//加入程序中配置的列
		return cs;
	}
	
	/**
	 * Ranks primary keys 2, required columns 1 and others 0, highest first. Arrays.sort on objects
	 * is stable, so equal ranks keep their order: [name, id(key), age(required)] becomes [id, age,
	 * name].
	 */
	private ExcelColumn[] resortExcelColumn(ExcelColumn[] excelCols){
		Arrays.sort(excelCols,new Comparator<ExcelColumn>(){//排序，主键为2，必填为1，一般字段为0
			@Override
			public int compare(ExcelColumn first, ExcelColumn second){
				int firstRank=first.col.isPrimaryKey()?2:(first.notNull?1:0);
				int secondRank=second.col.isPrimaryKey()?2:(second.notNull?1:0);
				return secondRank-firstRank;
			}
		});
		return excelCols;
	}
	
	/**
	 * Removes from cs the columns that must not appear in the template and adds format memos to
	 * the rest. A column can be queued more than once; each cs.remove call removes one occurrence.
	 */
	private void processColFormat(Param param,ArrayList<ExcelColumn> cs,HashMap<String,String> showColumn){
		ArrayList<ExcelColumn> toBeRemove=new ArrayList<ExcelColumn>();
		
		for(ExcelColumn e:cs){	
			if(expMap!=null&&expMap.size()>0&&expMap.containsKey(e.col.getPname())){//已经在导航数据表选择的列需要排除 
				toBeRemove.add(e);
			}
			// An empty map means the program showed no columns, and nothing is removed on this
			// ground.
			if(showColumn.size()>0&&!showColumn.containsKey(e.col.getPname())){//没有在列表中显示的列说明用户没填写，不允许在Excel导入
				toBeRemove.add(e);
			}
			int ss=e.col.getSpecialSet().getValue();
			// Columns with these special-set codes are always dropped from the template.
			if(ss==2||ss==5||ss==6||(ss>15&&ss<21)||(ss>21&&ss<28)||(ss>100&&ss<112)||(ss>113&&ss<118)){
				toBeRemove.add(e);
			}else if(ss==21){
				if(programType==ProgramType.LINKINPUT){//只保留主表的列
					if(!e.col.getTable().getId().equals(tableId)){
						toBeRemove.add(e);
					}
				}else{//不允许上传
					toBeRemove.add(e);
				}
			}else if(ss>32&&ss<41){
				//日期格式的，直接显示出来
				String template="";
				switch(e.col.getSpecialSet()){
				case YYYYMM:
					template="2012/11";
					break;
				case YYYYS:
					template="2012/4";
					break;
				case YYYY:
					template="2012";
					break;
				case S:
					template="4";
					break;
				case YYYYMMDD:
					template="2012/11/18";
					break;
				case YYYYMMDDHHMMSS:
					template="2012/11/18 15:30:19";
					break;
				case YYYYMMDDHHMM:
					template="2012/11/18 15:30";
					break;
				}
				// A code in the 33 to 40 range that the switch does not list gets an empty format
				// example.
				e.addMemo("格式", template);
			}else if(!e.col.hasForeignKey()&&ss!=1&&ss!=3&&ss!=4&&ss!=118){
				switch (e.col.getDataType()) {
					case BLOB:
					case GEOMETRY:
					case UNSUPPORT:
						toBeRemove.add(e);
						break;
					case VARCHAR:
					case INT:
						e.addMemo("不能超过"+e.col.getLength()+"个字符", null);
						break;
					case DATE:
						e.addMemo("格式", "2012/11/18");
						break;
					case FLOAT:
						e.addMemo("长度"+e.col.getLength()+",整数位"+(e.col.getLength()-e.col.getDecimalDigits())+",小数位"+e.col.getDecimalDigits(),null);
						break;
					default:
						break;
				}
			}
		}
		for(ExcelColumn e:toBeRemove){
			cs.remove(e);
		}
	}
	
	/**
	 * Adds the unit's name when the factory resolves the column's unit, then a required memo for
	 * primary keys and not-null columns, so the required note follows any format or unit memo.
	 */
	private void processColUnit(Param param,ArrayList<ExcelColumn> cs){
		Connection conPlat=param.getConnection("plat");
		Unit u;
		UnitFactory uf=UnitFactory.getInstance();
		for(ExcelColumn e:cs){
			if(e.col.getUnit().length()>0){
				u=uf.getUnit(conPlat, e.col.getUnit());
				if(u!=null){
					e.addMemo("单位", u.getName());
				}
			}
			if(e.col.isPrimaryKey()||e.col.isNotNull()){
				e.addMemo("必须填写", null);
			}
		}
	}
	
	@Override
	protected boolean isColumnSubmit(Param param,Column c){
		// Copies the raw parameter into result under the column's pname and accepts the column.
		result.put(c.getPname(),param.get(c.getPname()));
		return true;
	}
	
	/**
	 * Validates and normalises values in place, column by column over all rows, then replaces
	 * foreign-key display values by key values. currentRow is set to the row being checked so
	 * reportErr cites it, and the method returns as soon as more than 50 errors are counted.
	 */
	protected void preProcess(Param param,MetaTable mt,ExcelColumn[] excelCol,String[][] values){
		for(int y=0;y<excelCol.length;y++){
			ExcelColumn ec=excelCol[y];
			int len=ec.col.getLength();
			int dec=ec.col.getDecimalDigits();
			int fzlen=len-dec;
			DataType type=ec.col.getDataType();//value的类型，与数据库类型对应
			SpecialSet sp=ec.col.getSpecialSet();
			for(int x=0;x<values.length;x++){
				if(errCounter>50) return;
				currentRow=x;
				String v=values[x][y];
				// Empty cells are only checked for being required.
				if(v==null){
					if(ec.notNull){
						reportErr(ec.title,"数据必须填写");
					}
					continue;
				}
				// Lookup columns are translated later, so their text is not type-checked here.
				if(ec.col.hasForeignKey()
						||sp==SpecialSet.Dict
						||sp==SpecialSet.SelectDeptID
						||sp==SpecialSet.SelectUserID
						||sp==SpecialSet.SelectOrgID
				){
					continue;
				}
				switch(type){
				case CLOB:
					break;
				case VARCHAR:
					if(v.length()>len){
						reportErr(ec.title, "填写的数据\"{2}\"的长度为{3}，超过数据库中此列允许的最大长度{4}",v,Integer.toString(v.length()),String.valueOf(len));
					}
					break;
				case INT:
					if(v.length()>len){
						reportErr(ec.title, "填写的数据\"{2}\"的长度为{3}，超过数据库中此列允许的最大长度{4}",v,Integer.toString(v.length()),String.valueOf(len));
					}else{
						try{
							Integer.parseInt(v);
						}catch(Exception e){
							reportErr(ec.title, "应该填写整数，当前填写的值为\"{2}\"。",v);
						}
					}
					break;
				case FLOAT:
					// Only the integer part is checked, against length minus decimal digits; extra
					// decimals are cut, not rounded: with length 10 and 2 decimals "123.4567"
					// becomes "123.45", and a 9-digit integer part is an error.
					String nv=v.indexOf(".")!=-1?v.substring(0, v.indexOf(".")):v;
					if(nv.length()>fzlen){
						reportErr(ec.title, "填写的数据\"{2}\"的整数位长度为{3}，超过数据库中此列允许的最大整数位长度{4}",v,Integer.toString(nv.length()),"("+fzlen+")");
					}else{
						try{
							Float.parseFloat(v);
							//判断填写数值的小数位
							if(v.indexOf(".")!=-1&&v.length()-v.indexOf(".")>dec){
								values[x][y]=nv+ v.substring(v.indexOf("."),v.indexOf(".")+dec+1);
							}else{
								values[x][y]=v;
							}
						}catch(Exception e){
							reportErr(ec.title, "应该填写数字，当前填写的值为\"{2}\"。",v);
						}
					}
					break;
				case DATE:
					try{
						// Hour 24 is reported, but the value is still normalised below.
						if((sp==SpecialSet.YYYYMMDDHHMM || sp==SpecialSet.YYYYMMDDHHMMSS) && v.indexOf("24:")!=-1){
							reportErr(ec.title, "数据库不支持24:00:00，请将填写的值\"{2}\"改为次日的0:00:00。",v);
						}
						if(sp==SpecialSet.YYYYMMDDHHMM){
							// Values of 8 or 9 characters with two slashes get a one-digit month
							// or day zero-padded, e.g. yyyy/1/5 becomes yyyy/01/05; other shapes
							// pass unchanged.
							if(v.length()>7&&v.length()<10&&v.indexOf("/")==4&&v.lastIndexOf("/")!=4){
								String[] arr=v.split("/");
								if(arr.length==3){
									values[x][y] = arr[0] + "/" + (Integer.parseInt(arr[1])>9?arr[1] : ("0"+Integer.parseInt(arr[1])))
								 					+ "/" + (Integer.parseInt(arr[2])>9?arr[2] : ("0"+Integer.parseInt(arr[2])));
								}
							}else{
								values[x][y]=v;
							}
						}else if(sp==SpecialSet.YYYY){
							values[x][y]=v.substring(0, 4);
						}else if(sp==SpecialSet.YYYYMM){
							values[x][y]=v.substring(0, 7);
						}else if(sp==SpecialSet.YYYYMMDD){
							values[x][y]=v.substring(0, 10);
						}else{
							values[x][y]=v;
						}
					}catch(Exception e){
						reportErr(ec.title, "应该填写日期或者日期格式错误，当前填写的值为\"{2}\"。",v);
					}		
					break;
				}
			}
		}
		// Listeners can supply lookup maps per column pname (display value to key, optionally
		// "key::extra::extra") and copy rules (pname to comma-separated column indexes). When any
		// map is supplied only these are used, and the metadata lookup below is skipped.
		HashMap<String,HashMap<String,String>> fksMap=new HashMap<String, HashMap<String,String>>();
		HashMap<String,String> copyValueFrom=new HashMap<String,String>();//用来复制其它列的数据
		ProgramEvent.fire(new Event("EXECL_UPLOADSAVE_PREPROCESS_FKS",obj, param, fksMap, copyValueFrom));
		if(fksMap.size()>0){
			for(int i=0; i<excelCol.length; i++){
				currentRow = 0;
				while(currentRow<values.length){
					String pname=excelCol[i].col.getPname();
					if(values[currentRow][i]!=null && fksMap.containsKey(pname)){
						String v=fksMap.get(pname).get(values[currentRow][i]);
						if(v==null){
							reportErr(excelCol[i].title, "数据填写错误，无法找到\"{2}\",该表所关联的主表中没有",values[currentRow][i]);
							if(errCounter>50) return;
						}else{
							// The first part replaces the cell; the j-th copy target gets part
							// j+1, or the key itself when there are no extra parts, e.g.
							// "7::Alpha" with target "3" puts 7 here and Alpha in column 3.
							String[] copyValue=v.split("::");
							values[currentRow][i]=copyValue[0];
							if(copyValueFrom.size()>0&&copyValueFrom.containsKey(pname)){//将值复制到其它列
								String[] copyToNum=copyValueFrom.get(pname).split(",");
								for(int j=0;j<copyToNum.length;j++){
									values[currentRow][Integer.parseInt(copyToNum[j])]=copyValue.length>1?copyValue[j+1]:copyValue[0];
								}
							}
						}
					}
					currentRow++;
				}
			}
			return;
		}
		
		// 以外键名为key，有相同外键名的就是多列对应主表同一个列，计算外键名的总数用来判断
		Constraint[] fks=mt.getForeignKeyAndReference();
		int cid=0;
		HashMap<String,Integer> fcCount=new HashMap<String, Integer>();
		for(int i=0; i<fks.length; i++){
			if(fcCount.containsKey(fks[i].getConstraintName())){
				int colCount = fcCount.get(fks[i].getConstraintName());
				fcCount.remove(fks[i].getConstraintName());
				fcCount.put(fks[i].getConstraintName(), colCount+1);
			}else{
				fcCount.put(fks[i].getConstraintName(), 1);
			}
		}
		ArrayList<Constraint> fk=new ArrayList<Constraint>();
		ArrayList<Constraint> restFks=new ArrayList<Constraint>();
		for(int i=0; i<fks.length; i++){
			int colCount = fcCount.get(fks[i].getConstraintName());
			if(colCount==1){
				restFks.add(fks[i]);
				if(fks[i].getConstraintType()==ConstraintType.ForeignKey){
					fk.add(fks[i]);
				}
			}
		}
		for(int n=0; n<fks.length; n++){
			if(fks[n].getConstraintType()==ConstraintType.Reference){
				for(int j=0; j<fk.size(); j++){
					if(fk.get(j).getColumnId()==fks[n].getColumnId()){
						restFks.remove(fks[n]);
					}
				}
			}else{
				break;
			}
		}
		fks=restFks.toArray(new Constraint[restFks.size()]);
		// Same constraint filtering as processModel, so the columns translated here are those that
		// received a drop-down.
		if(fks.length>0){
			Constraint cx=null;
			for(int i=0;i<excelCol.length;i++){
				if(excelCol[i].col.hasForeignKey()){
					cid=excelCol[i].col.getId();
					cx=null;
					for(Constraint c:fks){
						if(c.getColumnId()==cid){
							cx=c;
							break;
						}
					}
					if(cx!=null){
						MetaTable fkTable=MetaFactory.getMetaTable(cx.getLinkTable());//关联的主表
						MetaColumn smc=fkTable.getSignedColumn();//主表的标识列
						if(smc==null){
							continue;
						}
						// Distinct display values, so each is queried once.
						HashSet<String> hs=new HashSet<String>();//所有不重复的标识列的数据，前台传过来的是标识列的数据
						for(String[] row:values){
							if(row[i]!=null){
								hs.add(row[i]);
							}
						}
						if(hs.size()>0){
							MetaColumn tmc=fkTable.getColumn(cx.getLinkColumn());//本表中存储的是主表主键列的值
							StringBuilder sql=new StringBuilder(150);
							sql.append("select ");
							CoreUtils.appendSelect(sql, smc);
							sql.append(",");
							CoreUtils.appendSelect(sql, tmc);
							// One placeholder per distinct value: three values give "in (?,?,?)",
							// the trailing comma being overwritten by the closing bracket.
							sql.append(" from ").append(fkTable.getName()).append(" where ").append(smc.getPname()).append(" in (");
							int m=hs.size();
							for(int k=0;k<m;k++) sql.append("?,");
							sql.setCharAt(sql.length()-1, ')');
							Connection conFk=param.getConnection(fkTable.getDblink());
							// Rows are (signed value, key); when several rows share a signed
							// value, the last one read wins in the map.
							String[][] rs=conFk.get(sql.toString(), hs.toArray(new String[]{}));//signedValue,primaryKey
							HashMap<String,String> map=new HashMap<String,String>();
							for(String[] r:rs){
								map.put(r[0],r[1]);
							}
							
							currentRow=0;
							while(currentRow<values.length){
								if(values[currentRow][i]!=null){
									String v=map.get(values[currentRow][i]);
									if(v==null){
										reportErr(excelCol[i].title, "数据填写错误，无法找到{2},该表所关联的主表中没有",values[currentRow][i]);
										if(errCounter>50) return;
									}
									// Unmatched cells are set to null after the error is recorded.
									values[currentRow][i]=v;
								}
								currentRow++;
							}
						}
					}	
				}
			}
		}
	}
	
	//发现错误，记录下来
	public void reportErr(String columnTitle,String msgTemplate,String... args){
		// Nothing is recorded once more than 50 errors are counted, so at most 51 messages reach
		// err. {0} is the column title, {1} the sheet row and {2} onwards the extra args, matching
		// callers' templates.
		if(errCounter>50) return;
		Object[] margs=new Object[args.length+2];//固定的头两个参数，其他根据需要添加的参数
		margs[0]=columnTitle;
		margs[1]=String.valueOf(currentRow+2);//表头占一行，且行号从1开始，所以要往后顺延两行
		if(args.length>0) System.arraycopy(args, 0, margs, 2, args.length);
		errCounter++;
		err.add(MessageFormat.format("第{1}行,列[{0}]中，"+msgTemplate, margs));
		
	}
	
	@Override
	public void save(Param param) throws Err {
		// Sheet 0 holds the main table, as getModel writes it. Main rows are validated and
		// converted before any write, and errors abort with all messages joined by "<br>". For
		// LINKINPUT each sub sheet with an empty dir id is then found by title, processed the same
		// way and written after the main table, so a sub-sheet error is raised after the main rows
		// were stored.
		HSSFWorkbook workbook;
		try{
			File file=((EFile)param.get("excelFile")).getFile();
			// Only the binary .xls format is read, matching the HSSF workbook getModel writes;
			// failure to open is raised as a code error.
			workbook=new HSSFWorkbook(new FileInputStream(file));
		}catch(Exception e){
			throw new Err(Err.CODE_ERROR,e);
		}
		String[][] values=getExcelData(param, workbook, 0, excelColumns);
		MetaTable mt=MetaFactory.getMetaTable(tableId);
		preProcess(param,mt,excelColumns,values);
		// getFinalResult writes rows at index currentRow, so it must start at 0.
		currentRow=0;
		String[][] finalResult=getFinalResult(param,values,columns,excelColumns);
		if(errCounter>0){
			StringBuilder sb=new StringBuilder("在上传的Excel文件中:<br>");
			for(String msg:err){
				sb.append(msg).append("<br>");
			}
			throw new Err(Err.OPERATION_ERROR,sb.toString());
		}
		// The request's programType string, not the field of the same name, chooses between the
		// workflow store and direct insert.
		String programType = param.getString("programType");
		if(programType.equals("WorkflowList") || programType.equals("WorkflowListInput")
				|| programType.equals("WorkflowInput") || programType.equals("WorkflowLinkInput")){
			saveToWorkflow(param,tableId);
			if(this.programType==ProgramType.LINKINPUT) {
				SubInput[] subs = linkInput.getSubInput();
				for (int i = 0; i < subs.length; i++) {
					// Sub inputs with a dir id got no sheet in getModel and are skipped here too.
					if(!subs[i].getDirId().isEmpty()) continue;
					HSSFSheet sheet = workbook.getSheet(subs[i].getTitle());
					int sheetIndex = workbook.getSheetIndex(sheet);
					ExcelColumn[] subexcelCols = subExcelColumns.get(subs[i].getTableId());
					String[][] subValues  = getExcelData(param, workbook, sheetIndex, subexcelCols);
					MetaTable subMT = MetaFactory.getMetaTable(subs[i].getTableId());
					preProcess(param, subMT, subexcelCols, subValues);
					currentRow = 0;
					// In this branch the call fills result and reports errors before
					// saveToWorkflow reads result.
					getFinalResult(param, subValues, subColumnsMap.get(subs[i].getTableId()), subexcelCols);
					if(errCounter > 0){
						StringBuilder sb = new StringBuilder("在上传的Excel文件中:<br>");
						for(String msg : err){
							sb.append(msg).append("<br>");
						}
						throw new Err(Err.OPERATION_ERROR, sb.toString());
					}
					saveToWorkflow(param,subs[i].getTableId());
				}
			}
		}else{
			saveToDatabase(param,tableId,columns,finalResult);
			if(this.programType==ProgramType.LINKINPUT) {
				SubInput[] subs = linkInput.getSubInput();
				for (int i = 0; i < subs.length; i++) {
					if(!subs[i].getDirId().isEmpty()) continue;
					HSSFSheet sheet = workbook.getSheet(subs[i].getTitle());
					int sheetIndex = workbook.getSheetIndex(sheet);
					ExcelColumn[] subexcelCols = subExcelColumns.get(subs[i].getTableId());
					String[][] subValues  = getExcelData(param, workbook, sheetIndex, subexcelCols);
					MetaTable subMT = MetaFactory.getMetaTable(subs[i].getTableId());
					preProcess(param, subMT, subexcelCols, subValues);
					currentRow = 0;
					String[][] subFinalResult = getFinalResult(param, subValues, subColumnsMap.get(subs[i].getTableId()), subexcelCols);
					if(errCounter > 0){
						StringBuilder sb = new StringBuilder("在上传的Excel文件中:<br>");
						for(String msg : err){
							sb.append(msg).append("<br>");
						}
						throw new Err(Err.OPERATION_ERROR, sb.toString());
					}
					saveToDatabase(param,subs[i].getTableId(),subColumnsMap.get(subs[i].getTableId()),subFinalResult);
				}
			}
		}
	}
	/**
	 * Builds one insert statement with the placeholder expression transInterrogation gives each
	 * column and runs it once per row. A listener returning false for the insert-or-update event
	 * switches to the update statement built here, whose where clause comes from
	 * CoreUtils.getSqlWhere.
	 */
	private void saveToDatabase(Param param,String tabId,Column[] cols,String[][] finalResult){
		MetaTable mt=MetaFactory.getMetaTable(tabId);
		StringBuilder sqlBuilder=new StringBuilder(300);
		StringBuilder valueBuilder=new StringBuilder(300);
		sqlBuilder.append("insert into ").append(mt.getName()).append("(");
		for(int i=0;i<cols.length;i++){
			if(i>0){
				sqlBuilder.append(",");
				valueBuilder.append(",");
			}
			sqlBuilder.append(cols[i].getPname());
			valueBuilder.append(transInterrogation(cols[i]));
		}
		//上传时，可以覆盖编码一样的旧数据
		StringBuilder sqlUpdate=new StringBuilder(300);
		sqlUpdate.append("update ").append(mt.getName()).append(" set ");
		for(int i=0;i<cols.length;i++){
			if(i>0) sqlUpdate.append(",");
			sqlUpdate.append(cols[i].getPname()).append("=").append(transInterrogation(cols[i]));
		}
		sqlUpdate.append(CoreUtils.getSqlWhere(param, mt, true));
		sql=sqlBuilder.append(") values (").append(valueBuilder).append(")").toString();
		String[][] finalUploadArr = finalResult;
		if(!ProgramEvent.fire(new Event("EXECL_UPLOADSAVE_INSERT_OR_UPDATE",obj, param, sqlUpdate))){
			sql=sqlUpdate.toString();
			MetaColumn[] mKeys=mt.getPrimaryKeys();
			// For updates each parameter row is the column values followed by the primary-key
			// values, in the order the key columns appear in cols: with cols [id, name] and key
			// id, row [5, a] becomes [5, a, 5].
			int[] keysArr = new int[mKeys.length];
			int keysArrLen=0;
			outterloop:
				for(int m = 0; m <cols.length; m++){
					for(int n = 0; n < mKeys.length; n++){
						if(mKeys[n].getPname().equals(cols[m].getPname())){
							keysArr[keysArrLen++] = m;
							continue outterloop;
						}
					}
				}
			int rowlength = cols.length;
			int updateDataLen = rowlength + mKeys.length;
			String[][] updateData = new String[finalResult.length][updateDataLen];
			for(int i = 0; i < finalResult.length; i++){
				for(int j = 0; j < updateDataLen; j++){
					if(j < rowlength){
						updateData[i][j] = finalResult[i][j];
					}else{
						updateData[i][j] = finalResult[i][keysArr[j - rowlength]];
					}
				}
			}
			finalUploadArr = updateData;
		}
		// All rows go in one transaction: any failure rolls back every row of this call, and
		// auto-commit is restored afterwards.
		Connection conLocal=param.getConnection(mt.getDblink());
		try{
			conLocal.setAutoCommit(false);
			for(int i=0;i<finalUploadArr.length;i++){
				conLocal.exec(sql, finalUploadArr[i]);
			}
			conLocal.commit();
		}catch(Exception e){
			try {conLocal.rollback();} catch (SQLException e1) { }
			 throw new Err(Err.OPERATION_ERROR,"数据存入数据库时发生错误:"+e.getMessage(),e);
		}finally{
			try {conLocal.setAutoCommit(true);} catch (SQLException e) { }
		}
	}
	
	/**
	 * Stores a JSON snapshot of the current result values in the work data store, flagged valid
	 * "false", under the token RandomStore holds for instanceId::userId. The data id joins the
	 * primary-key values with dataIdSeprator, and substring(2) removes the leading separator,
	 * taking it to be two characters long.
	 */
	private void saveToWorkflow(Param param,String tabId){
		String userId = param.getString("userId");
		String instanceId = param.getString("instanceId");
		Connection conWork=param.getConnection("work");
		MetaTable mt = MetaFactory.getMetaTable(tabId);
		RandomStore randomStore=RandomStore.getInstance();
		MetaColumn[] mcs= mt.getPrimaryKeys();
		String key = instanceId+"::"+userId;
		String workflowToken = randomStore.getRandom(conWork, key);
		StringBuilder sb = new StringBuilder();
		for(Column c:mcs){
			sb.append(NavgatorHandler.dataIdSeprator).append(result.get(c.getPname()));
		}
		JSONObject dataJson = getDataJSON(result,mt);
		conWork.execLarge("insert into  $[work].data_store "
				+ "(instance_id, random_string,table_id,data_id, json_data,valid,entry_date) values(?,?,?,?,?,?,$getdate())",
				new Object[]{instanceId,workflowToken,tabId,sb.substring(2),dataJson.toString(),"false"});
	}
	
	//1，获得上传的Excel所有数据
	private String[][] getExcelData(Param param,HSSFWorkbook workbook,int sheetIndex,ExcelColumn[] excelCol){
		// getLastRowNum is zero-based and row 0 is the header, so it equals the number of data
		// rows when none is missing; 0 means only a header.
		HSSFSheet sheet=workbook.getSheetAt(sheetIndex);
		int rowcount=sheet.getLastRowNum();//得到行数
		if(rowcount<1){
			throw new Err(Err.OPERATION_ERROR, "上传的Excel未填写数据。");
		}
		HSSFRow row;
		String[][] values=new String[rowcount][excelCol.length];
		for(int i=0;i<rowcount;i++){
			row=sheet.getRow(i+1);
			if(row==null){//保证在sheet页的数据中间不能有空行  ,有空行数据在空行后的数据不计算
				// Rows after the first missing row are ignored.
				values=Arrays.copyOfRange(values, 0, i);
				rowcount=i;
				break;
			}
			// Only the first excelCol.length cells are read, by position.
			for(int j=0;j<excelCol.length;j++){
				values[i][j]=getCellStringValue(row.getCell(j));
			}
		}
		ArrayList<String[]> newArrayList = new ArrayList<String[]>();
		int i = 0;
		int newlen = 0;
		// Rows whose cells are all null or the text "null" are dropped; if none remain the upload
		// is rejected.
		for(String[] row1 : values){
			i = 0;
			for(int j = 0; j < row1.length; j++){
				if(row1[j] == null || "null".equals(row1[j])){
					i = i + 1;
				}else{
					break;
				}
			}
			if (i < row1.length){
				newlen = newlen+1;
				newArrayList.add(row1);
			}
			
		}
		if(newlen < 1){
			throw new Err(Err.OPERATION_ERROR, "上传的Excel未填写数据。");
		}
		values = newArrayList.toArray(new String[newlen][excelCol.length]);
		return values;
	}

	/**
	 * For each row, cells are put into param and the inherited deal fills result per column, so
	 * this class's per-type handlers see that row's values. Cells shaped label{code}, as in the
	 * drop-down lists, bypass deal: their code goes straight into the row, e.g. "A--B{0101}"
	 * stores 0101, and expMap values are applied the same way. Returned rows follow cols, not
	 * excelCol.
	 */
	private String[][] getFinalResult(Param param,String[][] values,Column[] cols,ExcelColumn[] excelCol){
		String[][] finalResult=new String[values.length][cols.length];
		try{
			for(String[] row:values){
				HashMap<String,String> hs=new HashMap<String,String>();
				// A fresh copy per row keeps codes from one row out of the next.
				if(expMap!=null) hs=(HashMap<String,String>)expMap.clone();
				for(int j=0;j<excelCol.length;j++){
					if(row[j]!=null&&row[j].indexOf("{")!=-1&&row[j].charAt(row[j].length()-1)=='}'){
						hs.put(excelCol[j].col.getPname(),row[j].substring(row[j].indexOf("{")+1,row[j].lastIndexOf("}")));
						param.put(excelCol[j].col.getPname(),null);//对于规范值，直接传key
					}else{
						param.put(excelCol[j].col.getPname(),row[j]);
					}
				}
				String[] finalRow=new String[cols.length];
				String pName=null;
				for(int j=0;j<cols.length;j++){
					pName=cols[j].getPname();
					result.put(pName, null);
					deal(param,cols[j]);
					if(hs!=null&&hs.get(pName)!=null){
						result.set(pName, hs.get(pName));
					}
					finalRow[j]=result.getString(pName);
				}
				finalResult[currentRow++]=finalRow;
			}
		}catch(Exception e){
			throw Err.parse(e);
		}
		return finalResult;
	}
	
	/**
	 * Maps a quarter digit to the quarter's first month, zero-padded: '1' gives "01", '2' "04",
	 * '3' "07", '4' "10"; 49 is the character code of '1'.
	 */
	private String seasonToMonth(char season){
		int m=(season-49)*3+1;
		return m<10?"0"+m:String.valueOf(m);
	}
	
	@Override
	protected void SpecialSetDateFormat(Param param, Column c) throws Exception {
		// Expands partial dates to a full day: yyyy/11 gives yyyy/11/01, the quarter form yyyy/4
		// gives yyyy/10/01, and yyyy gives yyyy/01/01. Other special sets pass the value through.
		String value =param.getString(c.getPname());
		String template=null;
		switch (c.getSpecialSet()) {
		case YYYYMM:
			template=value+"/01";
			break;
		case YYYYS:
			// The quarter digit sits at index 5, after "yyyy/".
			template=value.substring(0, 5)+seasonToMonth(value.charAt(5))+"/01";
			break;
		case YYYY:
			template=value+"/01/01";
			break;
		case S:
			//季的处理比较复杂，需要配合其他列，才能知道到底是哪一年
			//目前的设定是年份取当前年，日期填写季度的第一个月
			Calendar cc = Calendar.getInstance();
			template=cc.get(Calendar.YEAR)+"/"+seasonToMonth(value.charAt(0))+"/01";
			break;
		default:
			template=value;
		}
		result.put(c.getPname(), template);
	}
	
	@Override
	protected void SpecialSetDict(Param param, Column c) {
		// Dictionary cells arrive as labels and are mapped back to codes through the options,
		// label to code; a label missing from the dictionary stores null without an error.
		HashMap<String,String> map=colHash.get(c);
		if(map==null){
			map=new HashMap<String,String>();
			AttributeDict attd=(AttributeDict) c.getAttribute("option_id");
			Dict d=attd.getDict(param.getConnection("plat"));	
			for(String[] r:d.getOptionsArray()){
				map.put(r[1], r[0]);
			}
			colHash.put(c.getPname(), map);
		}
		String value=param.getString(c.getPname());
		result.put(c.getPname(), map.get(value));
	}
	
	@Override
	protected void SpecialSetNoSpecialSet(Param param, Column c)
			throws Exception {
		isColumnSubmit(param,c);
	}

	@Override
	protected void SpecialSetSelectDeptID(Param param, Column c) {
		// Department names are resolved through a name-to-id map built once from CertManager and
		// cached under "dept"; when names repeat, the last id read wins. Unknown names are
		// reported and stored as null, and an empty name stores nothing.
		String deptName=param.getString(c.getPname());
		if(deptName.length()>0){
			HashMap<String,String> map=colHash.get("dept");
			if(map==null){
				map=new HashMap<String,String>();
				String deptId;
				for(String id:CertManager.getAllDeptID()){
					deptId=id;
					map.put(CertManager.getDept(id).getName(), deptId);
				}
				colHash.put("dept", map);
			}
			String deptId=map.get(deptName);
			if(deptId==null){
				reportErr(getColumnTitle(c), "填写的部门名称[{2}]错误，系统中找不到该部门，请填写该部门名称的简写",deptName);
			}
			result.put(c.getPname(),deptId);
		}
	}

	@Override
	protected void SpecialSetSelectOrgID(Param param, Column c) throws Exception {
		// Same scheme as departments, with organization names cached under "org".
		String orgName=param.getString(c.getPname());
		if(orgName.length()>0){
			HashMap<String,String> map=colHash.get("org");
			if(map==null){
				map=new HashMap<String,String>();
				String orgId;
				for(String id:CertManager.getAllOrgID()){
					orgId=id;
					map.put(CertManager.getOrganization(id).getName(), orgId);
				}
				colHash.put("org", map);
			}
			String orgId=map.get(orgName);
			if(orgId==null){
				reportErr(getColumnTitle(c), "填写的组织名称[{2}]错误，系统中找不到该组织",orgName);
			}
			result.put(c.getPname(),orgId);
		}
	}
	@Override
	protected void SpecialSetSelectUserID(Param param, Column c) {
		// Same scheme as departments, with users' real names cached under "user".
		String userName=param.getString(c.getPname());
		if(userName.length()>0){
			HashMap<String,String> map=colHash.get("user");
			if(map==null){
				map=new HashMap<String,String>();
				String userId;
				for(String id:CertManager.getAllUserID()){
					userId=id;
					map.put(CertManager.getUser(id).getRealName(), userId);
				}
				colHash.put("user", map);
			}
			String userId=map.get(userName);
			if(userId==null){
				reportErr(getColumnTitle(c), "填写的用户名称[{2}]错误，系统中找不到该用户",userName);
			}
			result.put(c.getPname(),userId);
		}
	}
	
	@Override
	protected void SpecialSetAutoIncrease(Param param, Column c) throws Err {
		// A value submitted for the column is kept; otherwise the next value of the column's
		// sequence is used, and a missing sequence attribute raises an error with repair steps.
		if(isInsert){
			if(param.containsKey(c.getPname())){
				isColumnSubmit(param,c);	
			}else{
				AttributeSequence att=(AttributeSequence) c.getAttribute("sequence");
				if(att==null){
					throw new Err(Err.DEFINED_ERROR,"关联表中，自增列设定错误，可能是由于系统升级或元数据损坏造成错误。","<ol><li>1、返回应用管理->数据库管理。</li><li>2、找到关联的表，找到特殊选项为'自动增长的列'</li><li>3、在列修改界面中，先将特殊选项设为空，点击保存</li><li>4、再打开列修改界面，重新设为自动增长，点击保存</li></ol>");
				}
				result.put(c.getPname(), att.getNext(param.getConnection("plat")));
			}
		}
		
	}

	@Override
	protected void SpecialSetRandomString(Param param, Column c) {
		// A submitted value is kept; otherwise a new UUID string is generated.
		if(isInsert){
			if(param.containsKey(c.getPname())){
				isColumnSubmit(param,c);	
			}else{
				UUIDGenerator u=new UUIDGenerator();
				result.put(c.getPname(), String.valueOf(u.generate()));
			}
		}else{
			isColumnSubmit(param,c);
		}
	}
	
	@Override
	public void update(Param param) throws Err {
	
	}
	
	public void setTitle(String title){
		this.title=title;
	}
	public HashMap<String,String> getExpMap(){
		return expMap;
	}
	public HashMap<String,String> getShowGridColumn(){
		return showGridColumn;
	}
	public int getErrCounter(){
		return errCounter;
	}
	public void setErrCounter(int errCounter){
		this.errCounter=errCounter;
	}
	/**
	 * 用datastore暂存信息采集结果的函数
	 */
	private JSONObject getDataJSON(Param param, MetaTable mt) throws Err {
		// Non-null values of all columns except BLOB, CLOB and GEOMETRY become strings; geometries
		// become a comma-joined list of the point's coordinates or of the ordinate array, e.g. a
		// point at 1.5, 2.5 gives "1.5,2.5". JSON errors are printed and the partial object
		// returned.
		JSONObject dataJson = new JSONObject();
		MetaColumn[] mcs = mt.getColumnArray();
		try {
			for (int i = 0; i < mcs.length; i++) {
				if (!param.isNull(mcs[i].getPname())&& mcs[i].getDataType()!=DataType.BLOB  && mcs[i].getDataType()!=DataType.CLOB&& mcs[i].getDataType()!=DataType.GEOMETRY) {
					dataJson.put(mcs[i].getPname(),param.getString(mcs[i].getPname()));
				}else if(!param.isNull(mcs[i].getPname())&&mcs[i].getDataType()==DataType.GEOMETRY){
					STRUCT st = (STRUCT)param.get(mcs[i].getPname());
					try {
						JGeometry geom=JGeometry.load(st);
						double[] dataArray;
						if(geom.isPoint()){
							dataArray=geom.getPoint();
						}else{
							dataArray = geom.getOrdinatesArray();
						}
						StringBuilder sb=new StringBuilder();
						if(dataArray!=null){
							for(int j=0;j<dataArray.length;j++){
								if(j!=0){
									sb.append(",");
								}
								sb.append(dataArray[j]);
							}
						}
						dataJson.put(mcs[i].getPname(), sb.toString());					
					} catch (Exception e) {				
						throw Err.parse(e);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return dataJson;
	}
	
	/**
	 * Pairs a metadata column with its template title, required flag and memo text; the memo
	 * becomes the bracketed part of the header cell and feeds the width estimate.
	 */
	private class ExcelColumn{
		MetaColumn col;
		private StringBuilder memo=new StringBuilder();
		boolean notNull;
		private String title;
		/**
		 * Set once a unit memo contains <sup> markup, switching getTitle and textWidth to
		 * superscript handling.
		 */
		boolean haveSupUnit=false;
		
		public ExcelColumn(String title,boolean notNull,MetaColumn col){
			this.title=title;
			this.notNull=notNull;
			this.col=col;
		}
		
		/**
		 * Memos are joined by commas as kind:value, or just kind when value is null, e.g.
		 * "kind:value,kind".
		 */
		public void addMemo(String kind,String value){
			if(memo.length()>0) memo.append(",");	
			memo.append(kind);
			if(value!=null){
				memo.append(":").append(value);
			}
			haveSupUnit=haveSupUnit || (kind.equals("单位") && value.indexOf("<sup>")!=-1);
		}
		
		/**
		 * Header text is the title, a blank line and the memo in brackets. With a plain memo the
		 * memo font runs from title.length()+3 to the end of the string, covering both brackets.
		 */
		public HSSFRichTextString getTitle(HSSFFont titleFont,HSSFFont memoFont,HSSFFont memoSupFont){
			HSSFRichTextString str;
			if(memo.length()==0){
				str= new HSSFRichTextString(title);
				str.applyFont(titleFont);//只显示标题
			}else{
				if(haveSupUnit){
					// Splitting on <sup> and </sup> removes the tags; odd pieces were inside a tag
					// pair and get the superscript font. Offsets start at title.length()+5, just
					// after "[": memo "unit:m<sup>2</sup>" shows "unit:m" normally and "2" raised,
					// then the closing bracket gets the memo font.
					String[] arr=memo.toString().split("<\\/?sup>");
					StringBuilder sb=new StringBuilder(memo.length());
					for(int i=0;i<arr.length;i++){
						sb.append(arr[i]);
					}
					sb.append("]");
					str= new HSSFRichTextString(title+"\r\n\r\n"+"["+sb.toString());
					str.applyFont(0, title.length(), titleFont);
					int pos=title.length()+5,posEnd = pos;
					for(int i=0;i<arr.length;i++){
						posEnd=pos+arr[i].length();
						str.applyFont(pos, posEnd, i%2==0?memoFont:memoSupFont);//奇数段为上标
						pos=posEnd;
					}
					str.applyFont(posEnd, posEnd+1, memoFont);
					return str;
				}else{
					str= new HSSFRichTextString(title+"\r\n\r\n"+"["+memo.toString()+"]");
					str.applyFont(0, title.length(), titleFont);
					str.applyFont(title.length()+3, title.length()+6+memo.length(), memoFont);
				}
			}
			return str;
		}
		
		/**
		 * Takes the wider of the title and memo estimates, caps it at 20000 and adds 600 padding;
		 * POI column widths are in 1/256 of a character.
		 */
		public int getWidth(){
			int w=Math.max(textWidth(title, 688, 370),textWidth(memo.toString(),550,310));
			if(w>20000){
				w=20000;
			}
			return w+600;
		}
		
		/**
		 * Characters at or above U+0100 count as big, others as small, so the title "姓名" counts
		 * 2×688 = 1376. Each split point of superscript tags subtracts 7 small widths: a memo
		 * "m<sup>2</sup>,x" splits into 3 pieces, removing 2×7×310 = 4340.
		 */
		private int textWidth(String str,int big,int small){
			int width=0;
			for(char c:str.toCharArray()){
				width+=(c&0xff00)>128?big:small;
			}
			if(haveSupUnit&&str.indexOf("<sup>")!=-1){
				String[] arr=str.split("<\\/?sup>");
				width-=(arr.length-1)*7*small;
			}
			return width;
		}
	}

}
