package com.gd.magic.kernel;

/**
 * The &lt;server&gt; of magicConf.xml: this server's name, address and control port.
 */
public class ServerDef {

    String name;

    String ip;

    int port;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
