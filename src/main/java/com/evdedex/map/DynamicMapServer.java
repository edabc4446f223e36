/*
 * Renders a map image per HTTP request and streams it back as PNG. A MapRequestFactory,
 * replaceable by class name through the factory init parameter, turns each request into a map ID
 * and a render request. Each ID gets its own MapWrapper, whose synchronized getBuffer serialises
 * renders for that ID. Rendering goes through oms.server.renderMap using the plat connection
 * opened once in init.
 */
package com.evdedex.map;

import com.drariria.Connection;
import com.evdedex.EasyConnection;
import com.evdedex.sql.ConnectionManager;
import com.evdedex.util.CacheTimer;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.lbs.mapcommon.MapResponse;
import oracle.lbs.mapserver.oms;

public class DynamicMapServer extends HttpServlet {
	
	private String dataSource = "";
	private HashMap<String,MapWrapper> keyMapping = new HashMap<String,MapWrapper>();
	private MapRequestFactory factory = new MapRequestFactory();

	private int maxProcess = 32;
	
	private EasyConnection con;

	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		this.dataSource = getInitParameter("data-source");
		
		String factoryName = getInitParameter("factory");
		
		try {
			// If the connection cannot be obtained, the error is only printed and con stays null.
			con = ConnectionManager.currentManager().getConnection("plat");
	  } catch (Exception e) {
	  	e.printStackTrace();
	  }
    
		if(factoryName != null && !"".equals(factoryName)){
			try {
				// The named class needs a public no-argument constructor; any failure keeps the
				// default factory.
				factory = (MapRequestFactory)Class.forName(factoryName).newInstance();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		factory.defaultSource = getInitParameter("data-source",dataSource);
		
		System.out.println("动态图层初始化: " + dataSource);
	}
	
	public void destroy() {
	}
	
	public void doHead(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	public void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
			
		String id = factory.getMapID(request);
		MapWrapper mw = getWrapper(id);

		response.setContentType("image/png");
		response.setHeader("Cache-Control", "no-cache");
		
		mw.getBuffer(request, id, response.getOutputStream());
		
		response.flushBuffer();
	}

	private MapWrapper getWrapper(String id){
		MapWrapper mw = keyMapping.get(id);
		// Wrappers are created on first use of an ID and are never removed here.
		if(mw == null)
			keyMapping.put(id, mw = new MapWrapper());
		return mw;
	}
	
	/**
	 * lock and concurrent are shared by all wrappers, so concurrent counts renders in progress
	 * across every map ID.
	 */
	private final Object lock = new Object();
	private int concurrent = 0;
	private class MapWrapper{
		long key = -1;
		long errorTime = 0;
		
		/**
		 * After a failure, calls within five minutes return without writing anything, leaving an
		 * empty PNG response; success does not clear errorTime, but once five minutes pass,
		 * rendering is tried again.
		 */
		synchronized void getBuffer(HttpServletRequest req,String id,OutputStream out){
      
      //错误后五分钟内不重新生成
      if(errorTime != 0 && CacheTimer.currentTime - errorTime < 5 * 60 * 1000)
      	return;
      
   		try {
   			//尝试新生成图片
     		Connection conPlat = new Connection(con);
   			try{
   	      MapResponse res;
   	      // From the 32nd concurrent render onward (maxProcess), renders also take the shared
   	      // lock, so they run one at a time.
   	      concurrent++;
   	      //并发数达到上限时串行渲染
   	      if(concurrent >= maxProcess)
   		      synchronized (lock) {
          		res = oms.server.renderMap(factory.getRequest(req,conPlat));
   	      	}
   	      else
   	      	res = oms.server.renderMap(factory.getRequest(req,conPlat));
     	    ImageIO.write((RenderedImage) res.getImage(), "png", out);
   			}finally{
   				// Decremented in finally so that a failed render still frees its slot.
   				concurrent--;
   			}
	  	} catch (Exception e) {
	  		// Starts the five-minute quiet period for this map ID only.
	  		errorTime = CacheTimer.currentTime;
	  		e.printStackTrace();
	  	}
		}
	}
	
	private String getInitParameter(String key,String def){
		// Returns def when the parameter is absent or empty.
		String m = getInitParameter(key);
		if(m == null || m.equals(""))
			m = def;
		return m;
	}
}
