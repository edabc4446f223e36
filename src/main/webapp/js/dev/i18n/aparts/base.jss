Ext.ns('Ext.i18n');
