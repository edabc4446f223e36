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
		assertTrue(top, top.contains("<e _id=\"ui-t-sys\" _parent=\"top\" title=\"Sales\" _hasChild =\"1\""));
		String apps = PageSupport.page("/dev/dictionary/tree.jcp?level=1&_id=ui-t-sys&app_type=system");
		assertTrue(apps, apps.contains("<e _id=\"ui-t-dapp\" _parent=\"ui-t-sys\"") && apps.contains("title=\"Invoices\""));
	}
}
