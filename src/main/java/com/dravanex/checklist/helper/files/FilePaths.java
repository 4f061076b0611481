package com.dravanex.checklist.helper.files;

import java.io.File;

/** Path text helpers. */
public final class FilePaths {

    private FilePaths() {
    }

    /** The path of {@code name} inside {@code dir}, with exactly one separator between them. */
    public static String combine(String dir, String name) {
        if (dir == null || dir.isEmpty()) {
            return name;
        }
        if (name == null || name.isEmpty()) {
            return dir;
        }
        return new File(dir, name).getPath();
    }
}
