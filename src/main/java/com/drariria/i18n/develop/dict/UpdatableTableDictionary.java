package com.drariria.i18n.develop.dict;

import com.drariria.Connection;
import com.drariria.database.PersistTable;
import com.drariria.i18n.runtime.I18nUtils;
import com.drariria.i18n.runtime.dict.Dictionary;
import com.drariria.i18n.runtime.dict.TableDictionary;
import com.drariria.ui.core.utils.Param;

import java.util.Map;

/**
 * Dictionary backed by the shared i18n_index table, where each locale is its own column.
 */
public class UpdatableTableDictionary extends TableDictionary implements Updatable {

	public UpdatableTableDictionary(String locale, String dictName) {
		super(locale, dictName);
	}

	/**
	 * 创建字典相关条目
	 * @param param 参数
	 * @param content String[][]
	 */
	@Override
	public void create(Param param, String[][] content) {

	}

	/**
	 * 删除指定区域对应字典
	 * @param param 参数
	 */
	@Override
	public void destroy(Param param) {

	}

	/**
	 * 获取与该词条关联的字典，如果包含多语言关联，则也请包括进来
	 * @param locale 区域
	 */
	@Override
	public Dictionary[] findAllDictionary(String locale) {

		return new Dictionary[]{this};
	}

	/**
	 * 更新词条的所有使用位置。如果该区域字典中包含相关的词条，则一并更新。如多语言更新，请在<br>
	 * findAllDictionary中，找出所有关联词典。
	 *
	 * @param param 参数
	 * @param map Map对象
	 */
	@Override
	public void update(Param param, Map<String, String> map) {

	}

	/**
	 * 删除区域中所有相关字典。如吉语言字典中，删除该区域。
	 *
	 * @param param 参数
	 * @param locale 区域
	 */
	@Override
	public void removeAllDictionary(Param param, String locale) {
		// Drops the whole locale column, so all object types lose that locale's translations.
		Connection conPlat = param.getConnection("plat");
		PersistTable ptab = new PersistTable(conPlat.getType());
		// PersistTable builds the DROP COLUMN statement for the connection's database type.
		String sql = ptab.dropColumn("$[plat].i18n_index", locale);
		conPlat.exec(sql);
	}

	/**
	 * 获取所有的待翻译的词条<br>
	 * 词条组为二维数组格式
	 * @param param 参数
	 * @return 获取所有的待翻译的词条
	 */
	@Override
	public String[][] getTranslatable(Param param) {
		Connection conPlat = param.getConnection("plat");
		// Reads every row of i18n_index, whatever its object_type.
		String[][] r = conPlat.get("select object_id,index_key from $[plat].i18n_index",null);
		// Keeps columns 0 and 1, that is object_id and index_key.
		return I18nUtils.getColumn(r, 0, 1);
	}

}
