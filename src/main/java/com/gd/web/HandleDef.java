/*
 * Holds one handle rule and decides whether a request URI falls under it by path prefix and, when
 * set, file extension; the setters normalise input, so "do" becomes ".do" and a null path becomes
 * "/".
 */
package com.gd.web;

public class HandleDef{
    private String path;
    private String handler;
    private String ext;
    
    public boolean match(String uri){
        // Example: path "/admin" with ext ".do" accepts "/admin/user.do" but rejects
        // "/admin/user.html" and "/shop/a.do".
        if( !path.equals("") && !uri.startsWith(path) ) return false;
        if ( this.ext!=null && !uri.endsWith(this.ext) ) return false;
        return true;
    }
    public void setExt(String ext) {
        if(ext!=null && !ext.startsWith("."))
            ext = "." + ext;
        this.ext = ext;
    }
    public void setPath(String path) {
        if(path == null) path = "";
        if(!path.startsWith("/")) path="/"+path;
        this.path = path;
    }
    public String getPath() {
        return path;
    }
    public void setHandler(String handler) {
        this.handler = handler;
    }
    public String getHandler() {
        return handler;
    }
    public String getExt() {
        return ext;
    }
}
