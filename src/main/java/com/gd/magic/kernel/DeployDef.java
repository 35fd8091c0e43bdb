package com.gd.magic.kernel;

/**
 * The &lt;deploy&gt; of magicDeploy.xml.
 */
public class DeployDef {

    /**
     * The fields are package-private, so kernel-package code can set them without the setters.
     */
    String vendor;

    String application;

    String version;

    String copyright;

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getCopyright() {
        return copyright;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }
}
