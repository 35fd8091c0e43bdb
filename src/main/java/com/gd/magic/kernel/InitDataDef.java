package com.gd.magic.kernel;

/**
 * An &lt;initData text file&gt; of an init file: a data file, relative to the init file's
 * directory, and the text shown while it is imported.
 */
public class InitDataDef {

    String text;

    String file;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }
}
