/*
 * Holder for one audio entry: a file string and an int type, each with a getter and setter.
 */
package com.mirabex.mobile.object;

public class AudioFile {
    private String file;
    private int type;

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
