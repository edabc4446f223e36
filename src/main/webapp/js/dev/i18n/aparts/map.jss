Ext.i18n.map.lang={}
