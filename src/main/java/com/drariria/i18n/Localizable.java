package com.drariria.i18n;

import com.drariria.ui.core.utils.Param;
import com.drariria.util.json.JSONPart;

/**
 * 资源可以实现多语言功能
 */
public interface Localizable {
	/**
	 * 在参数json序列中，为i18n序列和id形成对应的id，进行翻译处理。
	 * 
	 * @param param
	 *            参数容器
	 * @param translator
	 *            对应的翻译器
	 * @param json
	 *            需要添加字段的Json对象。
	 * @return 修改参数container之后的json
	 */
	public JSONPart localize(Param param, Translator translator, JSONPart json);
}
