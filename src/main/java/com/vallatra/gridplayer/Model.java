/*
 * Plain holder filled by the scan: file supplies the row text, and name holds the absolute path
 * that the player loads.
 */
package com.vallatra.gridplayer;

import java.io.File;

/**
 * One video found by the scan: its file and its full path.
 */
public class Model {
    private File file;
    private String name;

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
