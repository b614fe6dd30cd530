/*
 * Wraps a java.io.File together with a display name, for browsing folders. listFiles and
 * getParentFile return new wrappers built from absolute paths, so their names are plain file
 * names, while the two-argument constructor lets a caller supply a different name.
 */
package org.quanotro.flatplayer;

import android.net.Uri;

import java.io.File;

public class PlayerFile implements Comparable<PlayerFile> {
    private File file;
    private String name;

    public PlayerFile(String path) {
        file = new File(path);
        name = file.getName();
    }

    /**
     * The given name is used only for display; comparison and equality ignore it.
     */
    public PlayerFile(String path, String name) {
        file = new File(path);
        this.name = name;
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public String getName() {
        return name;
    }

    public PlayerFile getParentFile() {
        File parent = file.getParentFile();
        // The filesystem root has no parent, so this returns null there.
        return parent == null ? null : new PlayerFile(parent.getAbsolutePath());
    }

    public boolean exists() {
        return file.exists();
    }

    public PlayerFile[] listFiles() {
        File children[] = file.listFiles();
        // File.listFiles returns null when the path is not a readable directory, and that null is
        // passed on to the caller.
        if (children == null) {
            return null;
        }
        PlayerFile childrenWrap[] = new PlayerFile[children.length];
        int i = 0;
        for (File child : children) {
            childrenWrap[i++] = new PlayerFile(child.getAbsolutePath());
        }
        return childrenWrap;
    }

    public long length() {
        return file.length();
    }

    public String getAbsolutePath() {
        return file.getAbsolutePath();
    }

    public Uri getUri() {
        return Uri.fromFile(file);
    }

    @Override
    public int compareTo(PlayerFile playerFile) {
        // Ordering follows File.compareTo on the path names, not the display name.
        return file.compareTo(playerFile.file);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PlayerFile)) {
            return false;
        }
        PlayerFile playerFile = (PlayerFile)o;
        // Two wrappers are equal when their absolute paths match, whatever their display names.
        return file.getAbsolutePath().equals(playerFile.file.getAbsolutePath());
        //TODO porownywac nie tylko absolutepath? czy wystarczy?
    }
}
