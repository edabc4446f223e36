Ext.MessageBox.buttonText={ok:'OK',cancel:'Cancel',yes:'Yes',no:'No'};
