package com.drariria.i18n;

import com.drariria.ui.core.utils.Param;
import com.drariria.util.json.JSONPart;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Currency;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * 本地化接口.
 * 
 * 按照当前地区输出本地化数据，主要包含3个大类数据： <br>
 * 1> 数字输出 2> 日期时间输出 3> 文字输出 <br>
 */
public interface Local extends Serializable {
	/** 支持的标准年月日格式。 */
	public static final String STANDERED_DATE_FORMAT = "yyyy/MM/dd";
	/** 支持的时分秒标准格式 */
	public static final String STANDERED_TIME_FORMAT = "HH:mm:ss";
	/** 标准日期和时间格式 */
	public static final String STANDERED_DATE_TIME_FORMAT = "yyyy/MM/dd HH:mm:ss";

	/**
	 * Type codes accepted by getDateFormater and getDateFormat.
	 */
	public static final int DATE_LONG = 0;
	public static final int DATE_SHORT = 1;
	public static final int TIME_LONG = 2;
	public static final int TIME_SHORT = 3;
	public static final int DATE_TIME_LONG=4;
	public static final int DATE_TIME_SHORT=5;
	
	/**
	 * Fixed, locale-independent formatters for the standard patterns above; FastDateFormat
	 * instances can be shared across threads.
	 */
	static final FastDateFormat standerdDateFormatter = FastDateFormat.getInstance(STANDERED_DATE_FORMAT);
	static final FastDateFormat standerdTimeFormatter = FastDateFormat.getInstance(STANDERED_TIME_FORMAT);
	static final FastDateFormat standerdDateTimeFormatter = FastDateFormat.getInstance(STANDERED_DATE_TIME_FORMAT);

	/**
	 * I18n passes a one-element array holding the default language (possibly null) to echo here.
	 */
	public void setAttributes(String[] attributes);
	
	/**
	 * 返回该i8n对应的地区标识Locale. 可以通过该方法获得java本地化输出所需的locale。
	 * 
	 * @return 返回i18n对应的地区标识Locale.
	 */
	public Locale getLocale();

	/**
	 * 翻译方法：base翻译方法。
	 * 
	 * @param s
	 *            要翻译的中文字符。
	 * @return 翻译后的字符。
	 */
	public String trans(String s);

	/**
	 * 翻译方法：int整型适应。
	 * 
	 * @param i
	 *            要翻译的整数。
	 * @return 翻译成本地字串的对应整数。
	 */
	public String trans(int i);

	/**
	 * 翻译方法：实数适应0
	 * 
	 * @param f
	 *            要翻译的实数。
	 * @return 翻译后的本地实数。
	 */
	public String trans(float f);

	/**
	 * 翻译方法：实数适应1
	 * 
	 * @param d
	 *            要翻译的实数。
	 * @return 翻译后的本地实数。
	 */
	public String trans(double d);

	/**
	 * 翻译方法：基本货币翻译实现
	 * 
	 * @param i
	 *            要翻译的货币。
	 * @return 翻译后的货币。
	 */
	public String transCurrency(int i);

	/**
	 * 翻译方法：基本货币翻译实现
	 * 
	 * @param f
	 *            要翻译的货币。
	 * @return 翻译后的货币。
	 */
	public String transCurrency(float f);

	/**
	 * 翻译方法：基本货币翻译实现
	 * 
	 * @param d
	 *            要翻译的货币。
	 * @return 翻译后的货币。
	 */
	public String transCurrency(double d);

	/**
	 * 翻译方法：翻译分页的记录信息。
	 * 
	 * @param recQueryStatement
	 *            系统中查询条件里面的分页语句，比如1~10,10
	 * 
	 * @param needTime
	 *            是否需要显示查询花费的时间。
	 * @return 翻译后的页数记录。
	 */
	public String trans(String recQueryStatement, int needTime);

	/**
	 * 当recQueryStatement没有被翻译的时候，使用此函数再次翻译。
	 * 
	 * @param recQueryStatement
	 *            分页符段.
	 * @param needTime
	 *            是否需要显示时间。
	 * @return 已经按照地区翻译后的分页符段.
	 */
	public String reTranslate(String recQueryStatement, int needTime);

	/**
	 * 返回Local内置的翻译器。
	 * 
	 * @return 返回Local内置的翻译器。
	 */
	public Translator getTranslator();
	
	/**
	 * 为当前线程设置本地化字典。
	 */
	public void setTranslator(Translator dict);

	/**
	 * 将json数据对象加上国际化/本地化数据信息。
	 * 
	 * @param param
	 *            传递参数对象.
	 * @param object
	 *            要本地化的对象。
	 * @param json
	 *            要添加本地化数据的json对象。
	 */
	public void appendLanguageDict(Param param, Localizable object, JSONPart json);

	/**
	 * 
	 * 国际化输出 <br>
	 * 时区、日历、数字格式输出<br>
	 * 货币单位输出
	 * 
	 * @return 系统默认时区数据。
	 */
	public TimeZone getTimeZone();

	/**
	 * Local默认的货币种类类。
	 * 
	 * @return 返回默认的货币种类。
	 */
	public Currency getCurrency();

	/**
	 * 根据正常习惯返回该i8n对应的locale字串，比如：zh_CN。
	 * 
	 * @return 返回i18n对应的locale字串
	 */
	public String toString();

	/**
	 * 返回该i18n对应的默认单位
	 * 
	 * @return 返回i18n对应的默认单位
	 */
	public String getUnitSystem();

	/**
	 * 返回Local对应的字串比较器。
	 * 
	 * @return 返回Local对应的字串比较器。
	 */
	public Comparator<?> getComparator();

	/**
	 * 日期输出函数，根据传递参数得到日期格式化输出的SimpleDateFormat对象。
	 * 
	 * @param type
	 *            日期类型，见DATE_LONG、DATE_SHORT、TIME_LONG、TIME_SHORT、
	 *            DATE_TIME_LONG、DATE_TIME_SHORT。
	 * @return 返回格式化输出SimpleDateFormat
	 */
	public SimpleDateFormat getDateFormater(int type);

	/**
	 * 返回当前I18n对应的标准格式。
	 * 
	 * @param type
	 *            格式化类型。
	 * @return 返回当前I18n对应的标准格式。
	 */
	public String getDateFormat(int type);

	/**
	 * 转变成Json格式
	 * 
	 * @return 以Json格式保存的所有地区信息。
	 */
	public String toJSONString();

	/**
	 * 获取指定类的翻译器。
	 * 
	 * @param cls
	 *            class类进行翻译
	 * @return 所对应类的翻译器。
	 */
	public Translator getTranslator(Class<?> cls);

	/**
	 * 根据配置源构造一个独立翻译器。
	 * 
	 * @param param
	 *            传递参数。
	 * @param source
	 *            配置源。
	 */
	public Translator getTranslator(Param param, String source);
}
