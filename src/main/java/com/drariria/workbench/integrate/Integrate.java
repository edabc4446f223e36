/*
 * Describes one integrated application together with its instances and the access grants that
 * decide which instance a user, role or department gets. Both constructors load the instance rows
 * and grant rows for the object id from the platform schema. The first also reads the base
 * settings itself, while the second takes them from the caller. Grants are flattened into
 * instanceUser, a map from principal id to instance id, which getInstanceId reads and which
 * instanceAuthClear and instanceAuthInit rewrite.
 */
package com.drariria.workbench.integrate;

import com.drariria.Connection;
import com.torletor.api.core.model.CertManager;
import com.torletor.api.core.model.Dept;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class Integrate implements Serializable{
	private String logicName = null;
	private String phyName = null;
	private String integratType = null;
	private String laucherMenu = null;
	private String osType = null;
	private String note = null;
	private String program = null;
	private String Id = null;
	/**
	 * Set on every pass of the instance loop, so it ends as the last row's instance id, or null
	 * when there are no instances.
	 */
	private String firstInstanceId = null;
	
	
	String keyboardType = "";
	String enableSound = "";
	/**
	 * Defaults that stay in place when the stored column is an empty string.
	 */
	int colorDepth = 16;
	boolean remoteCursor = true;
	boolean printer = true;
	boolean clipboard = false;
	/**
	 * Instance id to instance; filled by the constructors and by addInstance.
	 */
	private HashMap<String,IntegrateInstance> instanceMap = new HashMap<String,IntegrateInstance>();
	/**
	 * Principal id (user, role or department) to instance id. A principal granted several
	 * instances keeps only the last one put.
	 */
	private HashMap<String,String> instanceUser = new HashMap<String,String>();
	/**
	 * Any exception, such as a missing base row or a non-numeric color depth, is printed and stops
	 * loading at that point. Later fields, Id, instances and grants may then stay unset.
	 */
	public Integrate(Connection conPlat,String objectID){
		try{
			String[] rs = conPlat.getRow("select " +
					"logic_name," +
					"phy_name," +
					"integrate_type," +
					"os_type," + 
					"program," +
					"launcher_menu," +
					"note," +
					"keyboard_type," +
					"play_sound," + 
					"color_depth," +
					"remote_cursor," + 
					"printer," +
					"clipboard" +
					" from  $[plat].integrate_base  where  object_id=?",new String[]{objectID});
			this.logicName = rs[0];
			this.phyName = rs[1];
			this.integratType = rs[2];
			this.osType = rs[3];
			this.program = rs[4];
			this.laucherMenu = rs[5];
			this.note = rs[6];
			this.keyboardType = rs[7];
			this.enableSound = rs[8];
			if(!rs[9].equals("")){   this.colorDepth = Integer.parseInt(rs[9]); }
			// Only the exact text true enables a flag; any other non-empty value, for example 1,
			// sets it to false.
			if(!rs[10].equals("")){  this.remoteCursor = rs[10].equals("true");}
			if(!rs[11].equals("")){  this.printer = rs[11].equals("true");}
			if(!rs[12].equals("")){  this.clipboard = rs[12].equals("true");}
			
			this.Id = objectID;
			
			String[][] instanceRows = conPlat.get("select " +
					"instance_id," +
					"instance_name," +
					"host," +
					"hostport," +
					"username," +
					"password," +
					"program," +
					"args," +
					"note " +
					"from $[plat].integrate_instance where integrate_id=?",new String[]{"" + objectID});
	
			for(int i=0;i<instanceRows.length;i++){
				firstInstanceId = instanceRows[i][0];
				IntegrateInstance integrateInstance = new IntegrateInstance(this,
							instanceRows[i][0],
							instanceRows[i][1],
							instanceRows[i][2],
							instanceRows[i][3],
							instanceRows[i][4],
							instanceRows[i][5],
							instanceRows[i][6],
							instanceRows[i][7],
							instanceRows[i][8]);
				instanceMap.put(instanceRows[i][0], integrateInstance);
			}
			
			// Each row is instance_id, deptid, roleid for one grant on an instance of this
			// integrate.
			String[][] authRows = conPlat.get("select a.instance_id,b.deptid,b.roleid from $[plat].integrate_instance a,integrate_auth b where a.instance_id=b.instance_id and a.integrate_id=?",new String[]{objectID+""});
			for(int i=0;i<authRows.length;i++){
				// Role id -99 grants the instance to every department collected by getAllChilds,
				// -9 grants it to the department id alone, and any other role id is used as the
				// key itself. Example: row (i7, d2, r5) maps r5 to i7, while (i7, d2, -9) maps d2
				// to i7.
				if(authRows[i][2].equals("-99")){
					CertManager cm = CertManager.getInstance();
					Dept dept = cm.getDept(authRows[i][1]);
					// An unknown department id adds no entries.
					if(dept!=null){
						ArrayList<Dept> deptList = new ArrayList<Dept>();
						dept.getAllChilds(deptList);
						for(Dept d : deptList){
							instanceUser.put(d.getDeptId(), authRows[i][0]);
						}
					}
				}else if(authRows[i][2].equals("-9")){
					instanceUser.put(authRows[i][1], authRows[i][0]);
				}else
					instanceUser.put(authRows[i][2], authRows[i][0]);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Used by IntegrateFactory.init with base settings it has already parsed; only instances and
	 * grants are queried here.
	 */
	public Integrate(Connection conPlat,
					String logicName,
					String phyName,
					String integratType,
					String osType,
					String program,
					String laucherMenu,
					String note,
					String keyboardType,
					String enableSound,
					int colorDepth,
					boolean remoteCursor ,
					boolean printer,
					boolean clipboard,
					String objectID
					){
		// A failure while querying instances or grants is printed and leaves those maps partly
		// filled.
		try{
			this.logicName = logicName;
			this.phyName = phyName;
			this.integratType = integratType;
			this.osType = osType;
			this.program = program;
			this.laucherMenu = laucherMenu;
			this.note = note;
			this.Id = objectID;
			
			this.keyboardType = keyboardType;
			this.enableSound = enableSound;
			this.colorDepth = colorDepth;
			this.remoteCursor = remoteCursor;
			this.printer = printer;
			this.clipboard = clipboard;
			
			String[][] instanceRows = conPlat.get("select " +
					"instance_id," +
					"instance_name," +
					"host," +
					"hostport," +
					"username," +
					"password," +
					"program," +
					"args," +
					"note " +
					"from $[plat].integrate_instance where integrate_id=?",new String[]{"" + objectID});
	
			for(int i=0;i<instanceRows.length;i++){
				firstInstanceId = instanceRows[i][0];
				IntegrateInstance integrateInstance = new IntegrateInstance(this,
							instanceRows[i][0],
							instanceRows[i][1],
							instanceRows[i][2],
							instanceRows[i][3],
							instanceRows[i][4],
							instanceRows[i][5],
							instanceRows[i][6],
							instanceRows[i][7],
							instanceRows[i][8]);
				instanceMap.put(instanceRows[i][0], integrateInstance);
			}
			
			String[][] authRows = conPlat.get("select a.instance_id,b.deptid,b.roleid from $[plat].integrate_instance a,integrate_auth b where  a.instance_id=b.instance_id  and a.integrate_id=?",new String[]{objectID+""});
			for(int i=0;i<authRows.length;i++){
				if(authRows[i][2].equals("-99")){
					CertManager cm = CertManager.getInstance();
					Dept dept = cm.getDept(authRows[i][1]);
					if(dept!=null){
						ArrayList<Dept> deptList = new ArrayList<Dept>();
						dept.getAllChilds(deptList);
						for(Dept d : deptList){
							instanceUser.put(d.getDeptId(), authRows[i][0]);
						}
					}
				}else if(authRows[i][2].equals("-9")){
					instanceUser.put(authRows[i][1], authRows[i][0]);
				}else
					instanceUser.put(authRows[i][2], authRows[i][0]);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public String getLogicName() {
		return logicName;
	}
	public void addInstance(String instanceId,IntegrateInstance integrateInstance){
		instanceMap.put(instanceId, integrateInstance);
	}
	/**
	 * Grants pointing at the removed instance stay in instanceUser until instanceAuthClear is
	 * called for it.
	 */
	public void removeInstance(String instanceId){
		instanceMap.remove(instanceId);
	}
	/**
	 * Drops every principal mapped to instanceId. Iterating with the key set's own iterator is
	 * what allows removal inside the loop without ConcurrentModificationException.
	 */
	public void instanceAuthClear(String instanceId){
		Iterator<String> iterator = instanceUser.keySet().iterator(); 
		while(iterator.hasNext()){   
		    String userId = iterator.next();   
		    String id = instanceUser.get(userId);
		    if(id.equals(instanceId)){
		    	iterator.remove();
		    	instanceUser.remove(userId);
		    }
		}  
	}
	/**
	 * Takes rows shaped like the constructors' grant query (instance id, dept id, role id) and
	 * applies the same -99 and -9 rules. It only adds or overwrites entries, so replacing an
	 * instance's grants needs instanceAuthClear first.
	 */
	public void instanceAuthInit(String[][] instanceAuth){
		for(int i=0;i<instanceAuth.length;i++){
			if(instanceAuth[i][2].equals("-99")){
				CertManager cm = CertManager.getInstance();
				Dept dept = cm.getDept(instanceAuth[i][1]);
				if(dept!=null){
					ArrayList<Dept> deptList = new ArrayList<Dept>();
					dept.getAllChilds(deptList);
					for(Dept d : deptList){
						instanceUser.put(d.getDeptId(), instanceAuth[i][0]);
					}
				}
			}else if(instanceAuth[i][2].equals("-9")){
				instanceUser.put(instanceAuth[i][1], instanceAuth[i][0]);
			}else
				instanceUser.put(instanceAuth[i][2], instanceAuth[i][0]);
		}
	}
	public IntegrateInstance getIntegrateInstance(String instanceId){
		return instanceMap.get(instanceId);
	}
	/**
	 * Returns one id and name pair per instance, in HashMap iteration order rather than query
	 * order.
	 */
	public String[][] getInstanceArray(){
		Set<String> instanceSet =  instanceMap.keySet();
		String[][] instanceArray = new String[instanceSet.size()][2];
		int i=0;
		for(String instanceId : instanceSet){
			instanceArray[i][0] = instanceId;
			instanceArray[i][1] = this.getIntegrateInstance(instanceId).getInstanceName();
			i++;
		}
		return instanceArray;
	}
	/**
	 * Null means the principal has no grant on any instance of this integrate.
	 */
	public String getInstanceId(String userId){
		if(instanceUser.containsKey(userId)){
			return instanceUser.get(userId);
		}else{
			return  null;
		}
	}
	public int getInstanceNumber(){
		return this.instanceMap.size();
	}
	public String getFirstInstance(){
		return this.firstInstanceId;
	}
	public String getPhysicsName() {
		return phyName;
	}
	public String getIntegratType() {
		return integratType;
	}
	public String getLaucherMenu() {
		return laucherMenu;
	}
	public String getNote() {
		return note;
	}
	public String getOSType() {
		return osType;
	}
	public String getProgram() {
		return program;
	}
	public String getId() {
		return Id;
	}
	public String getKeyboardType() {
		return keyboardType;
	}
	public void setKeyboardType(String keyboardType) {
		this.keyboardType = keyboardType;
	}
	public String getEnableSound() {
		return enableSound;
	}
	public void setEnableSound(String enableSound) {
		this.enableSound = enableSound;
	}
	public int getColorDepth() {
		return colorDepth;
	}
	public void setColorDepth(int colorDepth) {
		this.colorDepth = colorDepth;
	}
	public boolean isRemoteCursor() {
		return remoteCursor;
	}
	public void setRemoteCursor(boolean remoteCursor) {
		this.remoteCursor = remoteCursor;
	}
	public boolean isPrinter() {
		return printer;
	}
	public void setPrinter(boolean printer) {
		this.printer = printer;
	}
	public boolean isClipboard() {
		return clipboard;
	}
	public void setClipboard(boolean clipboard) {
		this.clipboard = clipboard;
	}
}
