Ext.MessageBox.buttonText={ok:'确定',cancel:'取消',yes:'是',no:'否'};
