/*
 * Seeds rows with PageSupport.sql and reads the dictionary tree page as the seed user, checking
 * the <e> elements of each level. ON CONFLICT DO NOTHING lets the seeding run again over rows left
 * by an earlier run. The application row's system_id holds the group id, yet the test expects it
 * listed under the system. The kind belongs to 'ui-t-kapp', which has no application_base row
 * here.
 */
package lanbeza;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DictionaryPagesTest {

	@Test
	public void dictionaryTreeListsSystemsThenTheirApplications() throws Exception {
		PageSupport.sql("INSERT INTO system_base (system_id, system_name) VALUES ('ui-t-sys', 'Sales') ON CONFLICT DO NOTHING",
				"INSERT INTO application_group (group_id, system_id, group_name) VALUES ('ui-t-grp', 'ui-t-sys', 'G') ON CONFLICT DO NOTHING",
				"INSERT INTO application_base (object_id, applogic_name, database_link, system_id)"
						+ " VALUES ('ui-t-dapp', 'Invoices', 'local', 'ui-t-grp') ON CONFLICT DO NOTHING");
		String top = PageSupport.page("/dev/dictionary/tree.jcp");
		// The match is literal, including the space before = in _hasChild.
		assertTrue(top, top.contains("<e _id=\"ui-t-sys\" _parent=\"top\" title=\"Sales\" _hasChild =\"1\""));
		// level=1 with app_type=system asks for a system's applications.
		String apps = PageSupport.page("/dev/dictionary/tree.jcp?level=1&_id=ui-t-sys&app_type=system");
		assertTrue(apps, apps.contains("<e _id=\"ui-t-dapp\" _parent=\"ui-t-sys\"") && apps.contains("title=\"Invoices\""));
	}

	@Test
	public void dictionaryTreeListsAnApplicationsKindsThenTheirOptions() throws Exception {
		PageSupport.sql("INSERT INTO dict_kind (kind_id, name, application_obj_id, kind_desc) VALUES ('ui-t-kind', 'Colours', 'ui-t-kapp', 'c')"
						+ " ON CONFLICT DO NOTHING",
				"INSERT INTO first_dict (option_id, kind_id, option_name) VALUES ('ui-t-opt', 'ui-t-kind', 'Red') ON CONFLICT DO NOTHING");
		// level=1 without app_type asks for an application's kinds.
		String kinds = PageSupport.page("/dev/dictionary/tree.jcp?level=1&_id=ui-t-kapp");
		assertTrue(kinds, kinds.contains("<e _id=\"ui-t-kind\" _parent=\"ui-t-kapp\" title=\"Colours\"") && kinds.contains("_hasChild=\"1\""));
		// level=2 asks for the options of a kind.
		String options = PageSupport.page("/dev/dictionary/tree.jcp?level=2&_id=ui-t-kind");
		assertTrue(options, options.contains("<e _id=\"ui-t-opt\" _parent=\"ui-t-kind\" title=\"Red\""));
	}
}
