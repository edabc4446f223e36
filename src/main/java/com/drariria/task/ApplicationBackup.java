/*
 * Backs up application databases into a dated folder under the configured backup directory,
 * choosing the method from the plat connection's type. Type 1 stops the MSSQLserver service,
 * copies each connection's .mdf and .ldf data files, then starts the service again. Type 2 runs
 * exp and type 4 runs pg_dump once per connection, writing dump files into the folder. Type 3 only
 * creates the folder. In the copy and dump branches, the connections plat, work, cert and utils
 * are skipped, and every other connection name is also used as the data file or dump file name.
 */
package com.drariria.task;

import com.evdedex.EasyConnection;
import com.evdedex.core.KingleParameter;
import com.evdedex.core.KingleSystem;
import com.evdedex.task.TaskRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Calendar;

public class ApplicationBackup extends TaskRunner {
    
    @Override
    public void service(KingleParameter lanbeza) throws SQLException, IOException {
        EasyConnection conPlat = lanbeza.getConnection("plat");
        int dbType = conPlat.getType();

        String dir = lanbeza.getString("备份目录");
        String progDir = lanbeza.getString("备份程序目录");
        Runtime runtime = Runtime.getRuntime();
        // 获得当前系统时间
        Calendar ca = Calendar.getInstance();
        // Builds a yyyyMMdd stamp; Calendar.MONTH counts from 0, so month index 2 gives 3, padded
        // to "03", and day 5 gives "05".
        String currentDate = "" + ca.get(Calendar.YEAR);
        int cm = ca.get(Calendar.MONTH) + 1;
        currentDate += cm < 10 ? "0" + cm : "" + cm;
        cm = ca.get(Calendar.DATE);
        currentDate += cm < 10 ? "0" + cm : cm;

        // createFolder uses mkdirs and ignores its result, so a second run on the same day reuses
        // the existing folder and overwrites files of the same name.
        File backFolder = createFolder(dir, "Application"+currentDate);
        if(dbType == 1) {
            // 停止数据库服务后复制数据文件
            try {
                // waitFor makes the copies start only after the stop command has finished, so the
                // data files are not held open by the running service.
                runtime.exec("net stop MSSQLserver").waitFor();
            } catch (InterruptedException e) {
                // The interrupt flag is restored before the interruption is rethrown as an
                // IOException.
                Thread.currentThread().interrupt();
                throw new IOException(e);
            }
            String dataDir = lanbeza.getString("数据库目录");
            boolean sucessCopy = false;
            String[] arr = KingleSystem.getConnectionNames();
            for(int i = 0; i < arr.length; i++) {
                if(arr[i].equals("plat") || arr[i].equals("work") || arr[i].equals("cert") || arr[i].equals("utils"))
                    continue;
                // The source file name is built from the connection name, so connection "sales"
                // copies dataDir/sales.mdf and then sales.ldf; a failed copy is only logged and
                // the loop goes on.
                sucessCopy = copyToFolder(dataDir, arr[i] + ".mdf", backFolder);
                // Each copy result is checked, and a failed copy is logged.
                if(!sucessCopy) log(WARNING,"复制数据文件失败:" + arr[i] + ".mdf");
                sucessCopy = copyToFolder(dataDir, arr[i] + ".ldf", backFolder);
                if(!sucessCopy) log(WARNING,"复制数据文件失败:" + arr[i] + ".ldf");
            }
            // Not waited for, so the task can return before the service has finished starting.
            runtime.exec("net start MSSQLserver");
        } else if (dbType == 2) {
            // exp备份
            if(progDir.equals("")) log(WARNING,"未指定备份程序目录");
            String[] arr = KingleSystem.getConnectionNames();
            for(int i = 0; i < arr.length; i++) {
                if(arr[i].equals("plat") || arr[i].equals("work") || arr[i].equals("cert") || arr[i].equals("utils"))
                    continue;
                String url = lanbeza.getString(arr[i] + "连接串");
                if(url.equals("")) log(WARNING,"未指定" + arr[i] + "连接串串参数");
                // 组装命令
                String[] args = { progDir + File.separator + "exp", url, "file=" + arr[i] + ".dmp" };
                // A null environment inherits this process's environment, and backFolder as
                // working directory makes the relative file= path land in the backup folder.
                runtime.exec(args, null, backFolder);
            }

        } else if (dbType == 3) {
            //db2备份
        } else if (dbType == 4) {
            // pg_dump备份
            if(progDir==null) log(WARNING,"未指定备份程序目录");
            String[] arr = KingleSystem.getConnectionNames();
            for(int i = 0; i < arr.length; i++) {
                if(arr[i].equals("plat") || arr[i].equals("work") || arr[i].equals("cert") || arr[i].equals("utils"))
                    continue;
                String url = lanbeza.getString(arr[i] + "连接串");
                String[] args = null;
                if(url==null) log(WARNING,"未指定" + arr[i] + "连接串串参数");
                // 组装命令
                runtime.exec(progDir+File.separator+"pg_dump.exe -i -F c  " + url + " -f " + arr[i] + ".backup", args, backFolder);
            }
        }
    }
    /**
     *根据文件夹路径和文件名复制文件到相应的文件夹中
     *复制失败返回false
     *成功返回true
     */
    private static boolean copyToFolder(String dir, String fileName, File folder){
        // Any exception, such as a missing source file, makes the method return false instead of
        // propagating.
        try{
            String temp = dir
                + File.separator + fileName;
            File f = new File(temp);
            String prefix = fileName.split("\\.")[0];
            String suffix = fileName.split("\\.")[1];
            // The copy keeps the source file name, so an existing file of that name in the folder
            // is replaced.
            File target = new File(folder.getPath()
                + File.separator + fileName );//在该位置创建文件
            FileInputStream input=new FileInputStream(f);
            FileOutputStream output=new FileOutputStream(target);
            // Copies in 1024-byte blocks, writing only the c bytes each read returned.
            byte[] bytes=new byte[1024];
            int c;
            while((c=input.read(bytes))!=-1){
                output.write(bytes,0,c);
            } 
            input.close();
            output.close( );
            return true;
        }catch(Exception e){
            return false;
        }    
    }
    /**
     *根据路径和文件夹名称创建文件夹
     *返回该文件夹
     */
    private static File createFolder(String dir, String foldername){
        // mkdirs also creates any missing parent directories; the File is returned whether or not
        // creation succeeded.
        String temp = dir
            + File.separator + foldername;
        File f = new File(temp);
        //创建文件夹
        f.mkdirs();
        return f;
    }
}
