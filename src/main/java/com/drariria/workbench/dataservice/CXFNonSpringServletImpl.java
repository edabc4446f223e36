/*
 * Publishes the platform's web services when CXF loads its bus: fixed SOAP endpoints for data and
 * auth, fixed REST endpoints for data and auth, and then one endpoint per data service whose
 * source type is "2", served by the class that service names. Each address is relative to this
 * servlet.
 */
package com.drariria.workbench.dataservice;

import com.drariria.Connection;
import com.drariria.workbench.ObjectManager;

import javax.servlet.ServletConfig;
import javax.xml.ws.Endpoint;

import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.frontend.ServerFactoryBean;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.apache.cxf.transport.servlet.CXFNonSpringServlet;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

/**
 * 作为CXF 的Servlet的实现,发布服务接口.
 */
public class CXFNonSpringServletImpl extends CXFNonSpringServlet {
    private static final long serialVersionUID = 1L;

    @Override
    public void loadBus(ServletConfig servletConfig) {
        super.loadBus(servletConfig);
        Bus bus = this.getBus();
        // Made the default bus so the Endpoint.publish and JAXRSServerFactoryBean calls below
        // attach to this servlet's bus; super.loadBus must run first for getBus to return it.
        BusFactory.setDefaultBus(bus);

        new ServerFactoryBean();

        // 发布数据服务
        DataWSImpl impl = new DataWSImpl();
        Endpoint.publish("/data", impl);
        
        
        // 发布认证服务
        WebServiceAuthImpl authImpl = new WebServiceAuthImpl();
        Endpoint.publish("/auth", authImpl);
        
        /**
         * 发布数据REST服务
         */
        JAXRSServerFactoryBean dataFactory = new JAXRSServerFactoryBean();   
        // Only the class is given, so CXF creates the resource instance itself.
        dataFactory.setResourceClasses(new Class[]{DataRestServiceImpl.class});   
        dataFactory.setAddress("/rdata");   
        dataFactory.create();   
        
        /**
         * 发布当前系统的认证服务REST服务
         */
        JAXRSServerFactoryBean authFactory = new JAXRSServerFactoryBean();   
        authFactory.setResourceClasses(new Class[]{RestfulAuthImpl.class});   
        authFactory.setAddress("/rauth");   
        // CXF 3 writes a primitive (getAuthType's int) only as text/plain; JSON goes through Jackson.
        authFactory.setProvider(new JacksonJsonProvider());
        authFactory.create();   
        
        // 发布由外部类实现的服务
        try {
        	
			Connection conPlat;
			conPlat = ObjectManager.getConnection("plat");
			DataServiceFactory DF = DataServiceFactory.getInstance();
			DataService[] svs = DF.getAllDataService(conPlat);
			for (int i = 0; i < svs.length; i++) {
				// A service's physical name becomes its address and its source object must be a
				// class name, so physical name "orders" publishes at "/orders".
				if (svs[i].getSourceType().equals("2")) {
					String key = svs[i].getPhysicalName();
					String value =svs[i].getSourceObject();

					try {
						// A class that fails to load or instantiate is printed and skipped, and
						// the loop goes on with the next service.
						Class clazz = Class.forName(value);
						try {
							// 服务类型为1时发布为SOAP接口，否则发布为REST接口
							if(svs[i].getServiceType().equals("1")){
								Endpoint.publish("/" + key, clazz.newInstance());
							}else{
								JAXRSServerFactoryBean rFactory = new JAXRSServerFactoryBean();
								rFactory.setResourceClasses(new Class[]{clazz});
								rFactory.setAddress("/" + key);
								rFactory.create();
							}
						} catch (InstantiationException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			// An error while reading the service list stops the loop here, but the four fixed
			// endpoints stay published.
			e.printStackTrace();
		}


    }
}
