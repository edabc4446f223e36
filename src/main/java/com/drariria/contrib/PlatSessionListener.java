/*
 * Registers three handlers on the system event bus when initializeEvent runs. On session creation
 * it stores the user's department, display name, role, organisation and the system auth type in
 * the session. On login it records or refreshes a row in the user_logs table keyed by session id.
 * On session destruction it stamps that row with the session's last access time and drops the
 * user's cached menu privileges.
 */
package com.drariria.contrib;

import com.drariria.Lanbeza;
import com.drariria.ui.menu.MenuFactory;
import com.drariria.util.Log;
import com.drariria.util.event.Event;
import com.drariria.util.event.ISystemEventRegister;
import com.drariria.util.event.Listener;
import com.drariria.util.event.SystemEvent;
import com.torletor.api.core.model.CertManager;
import com.torletor.api.core.model.User;
import com.evdedex.EasyConnection;
import com.evdedex.KingleServletRequest;
import com.evdedex.core.KingleSystem;
import com.evdedex.util.SQLUtil;

import java.sql.SQLException;

import javax.servlet.http.HttpSession;

public class PlatSessionListener implements ISystemEventRegister{

  @Override
  public void initializeEvent()
  {
    SystemEvent.on("SESSION_CREATE",new Listener()
    {
      @Override
      public void handleEvent(Event event)
      {
        Object args[] = event.getArguments();
        // Arguments are positional: the session comes first, then the user id string.
        HttpSession session = (HttpSession)args[0];
        String usrId = (String)args[1];
        //根据usrId得到部门id和姓名,对于0,1用户，可以不查询
        String dept_id = "0";
        String real_name = null;
        String role_id = null;
        String org_id = null;
        boolean isAnonymous = false;//是否匿名用户，只有匿名的用户不应该放在session中
        // Ids "0" and "1" are built-in accounts filled in by the branches below without a lookup;
        // every other id is looked up, and an unknown one leaves the session without user
        // attributes.
        if(!"0".equals(usrId) && !"1".equals(usrId))
        {
          User user = CertManager.getUser(usrId);
          if(user == null)//查不到的用户（如黑名单用户）不应该访问系统，此处不向session写入用户信息
            isAnonymous = true;
          else
          {
            dept_id = user.getDeptId();
            real_name = user.getRealName();
            role_id = user.getRoleId();
            org_id = user.getOrgId();
          }
        }
        else if("0".equals(usrId))
        {
          dept_id = "0";
          real_name = "超级用户";
          role_id="0";
        }
        else if("1".equals(usrId))
        {
          dept_id = "0";
          real_name = "系统管理员";
          role_id="1";
        }
        
        if(!isAnonymous)
        {
          String authType = KingleSystem.getAuthType();
          session.setAttribute("authType", authType);
          session.setAttribute("dept_id", dept_id);
          session.setAttribute("real_name", real_name);
          session.setAttribute("role_id", role_id);
          // org_id is set only for looked-up users, so it stays null for ids "0" and "1".
          session.setAttribute("org_id", org_id);
        }
      }
    });
    SystemEvent.on("USER_LOGIN",new Listener()
    {
      @Override
      public void handleEvent(Event event)
      {
        Object args[] = event.getArguments();
        final Lanbeza lanbeza = (Lanbeza)args[0];
        KingleServletRequest request = lanbeza.getRequest();
        // One timestamp serves as both login_date and update_date on insert, so a new row starts
        // with equal values.
        String time = SQLUtil.getTime();
        HttpSession session = request.getSession();
        String userId = (String)session.getAttribute("user_id");
        EasyConnection con = null;
        try
        {
          con = request.getConnection("cert");
          String[][] data = con.query("select 1 from $[cert].user_logs where session_id=?", new String[]{session.getId()});
          // An empty result means this session has no log row yet, so one is inserted; otherwise
          // only update_date is refreshed and the original login_date is kept.
          if(data.length == 0)
          {
            con.exec("insert into $[cert].user_logs (usr_id,session_id,ip_addr,login_date,update_date) values(?,?,?,$str_date(?,120),$str_date(?,120))",new String[]{userId,session.getId(),request.getRemoteAddr(),time,time});
          }else
          {
            con.exec("update $[cert].user_logs set update_date=$str_date(?,120) where session_id=?",new String[]{time,session.getId()});
          }
        }catch(SQLException e)
        {
          // SQL failures are logged and not rethrown to the event caller.
          Log.info(e.toString(), e);
        }finally
        {
          if(con != null)
          {
            try{con.close();}catch(Throwable t){}
          }
        }
      }
    });
    SystemEvent.on("SESSION_DESTROY",new Listener()
    {
      @Override
      public void handleEvent(Event event)
      {
        Object args[] = event.getArguments();
        HttpSession session = (HttpSession)args[0];
        String usrId = (String)args[1];
        if(usrId != null)
        {
          //update user_logs
          EasyConnection con = null;
          // Uses the session's last access time rather than the current time, so update_date
          // reflects the last activity, not the moment of expiry.
          String time = SQLUtil.getTime(session.getLastAccessedTime());
          try
          {
            con = KingleSystem.getConnection("cert");
            con.exec("update $[cert].user_logs set update_date=$str_date(?,120) where session_id=?", new String[]{time, session.getId()});
          }
          catch(Throwable e)
          {
            e.printStackTrace();
          }finally
          {
            if(con != null)
            {
              try{con.close();}catch(Throwable tt){}
            }
          }
          // Runs even when the database update failed, since it sits outside the try block.
          MenuFactory.getInstance().removeMenuPrivilege(usrId);
        }
      }
    });
  }

}
