/*
 * Serves a web request: it binds locale, client address, request and session onto the shared
 * helper, and stops with a message if checkAcl denies the page. Otherwise it takes the first
 * configured handle that matches the inner path and invokes the service method registered under
 * that handler name. The handle config is loaded once in the constructor. checkAcl uses
 * filtModules to limit the operator's group grants to the session's organisation.
 */
package com.gd.web;

import com.gd.magic.FilterException;
import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.MagicHelper;
import com.gd.magic.Request;
import com.gd.magic.Response;
import com.gd.magic.Service;
import com.gd.magic.ejb3.EjbService;
import com.gd.magic.kernel.MethodDef;
import com.gd.magic.kernel.ServiceHelper;
import com.gd.magic.session.MagicSession;
import com.gd.magic.session.SessionService;
import com.gd.magic.util.ExceptionUtil;
import com.gd.magic.util.LocaleUtil;
import com.gd.web.template.TemplateDef;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class MagicWebHelper implements Service{
    static Logger logger = Logger.getLogger(MagicWebHelper.class);
    HandleConfig config = new HandleConfig();
    ServiceHelper serviceHelper = MagicFactory.getService(ServiceHelper.class);
    SessionService sessionService = MagicFactory.getService(SessionService.class);
    MagicHelper helper = MagicFactory.getHelper();
    String webContext = null;
    
    /**
     * The first non-null context path is cached for the life of this object; with no current
     * request it returns null and caches nothing.
     */
    public String getContextPath(){
    	if(webContext==null){
			Request req = helper.getRequest();
			if(req == null) return null;
			webContext = req.getContextPath();
    	}
    	return webContext;
    }
    
    public MagicWebHelper(){
        config.loadConf();
    }
    
    public void handleRequest(Request request,Response response) throws Exception {
        String sessId = request.getSessionId();
        //根据请求的locale cookie设置locale
        String localeCookie = request.getCookie("locale");
        helper.setLocale(LocaleUtil.getLocale(localeCookie));
        helper.setLoginIP(request.getRemoteAddr());
        // The finally block clears everything set here, so a later request through the same helper
        // does not inherit this caller's session, IP, request or locale.
        helper.setRequest(request);
        
        //设置response的字符集
        response.setCharacterEncoding(helper.getEncoding());
        response.setContentType("text/html;charset="+helper.getEncoding());
		
        try{
            if(sessId !=null && sessId.length() >0 ){
                //获取会话,并校验合法性
                MagicSession sess = sessionService.getSession(sessId);
                if( sess == null){
                    //若不合法,切换会话标识
                    request.newSession(null);
                }else{
                    helper.internalSetSession(sess);
                }
            }
            // A non-null message from the ACL check is written out as the whole reply and no
            // handler runs.
            String msg = checkAcl(request.getInnerContextPath(),sessId);
            if(msg!=null){
                logger.error(msg);
                response.getWriter().println(msg);
                return;
            }
            String requestURI = request.getInnerContextPath();
            logger.debug(requestURI );
            String action = null;
            // Only the first matching rule sets the servlet path and parses parameters, even if a
            // later rule is more specific.
            for(HandleDef def : config.getHandles()){
                if(def.match(requestURI)){
                    request.setServletPath(def.getPath());
                    request.prepareParameters();
                    action = def.getHandler();
                    break;
                }
            }
            System.out.println("action:" + action);
            if(action!=null){
                MethodDef methodDef = serviceHelper.findMethodDef(action);
                if(methodDef != null){
                    try{
                        Object service = MagicFactory.getProxy(methodDef.getServiceDef().getService());
                        // The handler method must take exactly a Request and a Response, in that
                        // order, since those are the only arguments passed.
                        methodDef.getMethod().invoke(service,new Object[]{request,response});
                    }catch(Throwable e){
                        // Reflection wraps the handler's error, so it is unwrapped first to make
                        // the handler's own failure the logged and rethrown cause.
                        e = ExceptionUtil.trimInvocationException(e);
						logger.error("调用" + action + "出错", new FilterException(e));
						throw new MagicException("调用" + action + "出错", e);
                    }
                }else{
                    logger.error("没有发现"+action);
                }
            }else{
                logger.error("没有可以处理请求的服务：" + requestURI);
            }
        }finally{
            helper.internalSetSession(null);
            helper.setLoginIP(null);
            helper.setRequest(null);
            helper.setLocale(null);
        }
    }
    public TemplateDef getTemplateDef(String urlExt){
        return config.getTemplateDef(urlExt);
    }

    @SuppressWarnings("unchecked")
	public List<Long> filtModules(List<Long> modules,long orgId){
    	EjbService ejbService =  MagicFactory.getProxy(EjbService.class);
		List<Long> gmlist=ejbService.find(
				true,
				"select o.module.id from OrgModules as o where o.org.id = ?",
				new Object[] { orgId });
		List<Long> result=new ArrayList<Long>();
		for(int i=0;i<modules.size();i++){
			if(gmlist.contains(modules.get(i))){
				result.add(modules.get(i));
			}
		}
		return result;
    }
    
    @SuppressWarnings("unchecked")
	public String checkAcl(String url,String sessId){
        String msg = null;
        MagicSession session = sessionService.getSession(sessId);
        MagicHelper helper = MagicFactory.getHelper();
        if(session==null){
            // These are suffix tests, so non-.html URLs and any page whose name ends in one of the
            // four exempt names pass without a session.
            if(url.endsWith(".html")) {
            	if(!url.endsWith("message.html") && !url.endsWith("login.html") 
            			&& !url.endsWith("index.html") && !url.endsWith("workbench.html") ) {
            		logger.debug("check acl url:"+url);
                	msg="会话超时，请重新登录";
            	} 
            }
                
        }else{
        	Long orgId = (Long)session.getAttribute("orgId");
        	Long operId=helper.getUserId();
        	// A session without orgId is not restricted here, and neither is the login name "sa"
        	// below.
        	if(orgId!=null){
        		EjbService ejbService =  MagicFactory.getProxy(EjbService.class);
        		Object loginName=ejbService.loadByStmt(true, "select o.loginName from Operator as o where o.id like ?",
						new Object[]{operId});
				
        		if(url.endsWith(".html")&&!loginName.equals("sa")){
            		logger.debug("check acl loginName:"+loginName+", orgId:"+orgId+",operId:"+operId+",url:"+url);
        			// Modules granted through any group the operator belongs to with member status
        			// 3.
        			List<Long> l= ejbService.find(
            				true,
            				"select distinct m.id from ModuleAcl as o left join o.module as m,GroupMember as gm left join gm.operator as oper where gm.group=o.group and oper.id=?  and gm.status=3 ",
            				new Object[] { operId });
        			List<Long> l2= filtModules(l,orgId);
        			// the module of this page is looked up by its whole path, as pages in other
        			// directories may share its file name
        			Object m = ejbService.loadByStmt(true, "select o.id from Module as o where o.pageUrl like ?",
							new Object[] { "%"+url+"%" });
        			// A page with no matching module row is allowed; only pages tied to a module
        			// are checked against the filtered grants.
        			if(m!=null){
            			if(l2.contains(m)){
                    		logger.debug("authorized to access 1："+url);
            			}else{
            				msg = "un-authorized to access:" + url;
            			}
        			}else{
                		logger.debug("authorized to access 2："+url);
            		}
        		}
        	}
        }
        return msg;
    }
}
