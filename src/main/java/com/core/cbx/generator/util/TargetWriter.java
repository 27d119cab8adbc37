/*
 * Writes generated text to a target file, creating its folder first, and reports through the
 * return value whether anything was written. write returns false for null arguments, for a folder
 * that cannot be created, or for an existing file when overwrite is off. Otherwise it replaces or
 * creates the file and logs which of the two happened.
 */
package com.core.cbx.generator.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class TargetWriter {
    private static final Log log = LogFactory.getLog(TargetWriter.class);

    private TargetWriter() {
        // Hide the public constructor
    }

    public static boolean write(File target, String content, boolean overwrite)
            throws IOException {
        if (target == null || content == null) {
            return false;
        }

        File targetDir = target.getParentFile();
        // getParentFile returns null for a bare file name, which is written in the working folder.
        if (targetDir != null && !targetDir.exists() && !targetDir.mkdirs()) {
            log.error("Folder " + targetDir + " can not be created!");
            return false;
        }

        if (target.exists()) {
            if (overwrite) {
                // Opening without append truncates the file, so the content replaces it entirely.
                FileWriter fw = new FileWriter(target, false);
                try {
                    fw.write(content);
                } finally {
                    fw.close();
                }
                log.info("Update file " + target.getAbsolutePath());
            } else {
                log.info("Find existing file " + target.getAbsolutePath());
                return false;
            }
        } else {
            // The file does not exist yet, so opening it in append mode simply creates it.
            FileWriter fw = new FileWriter(target, true);
            try {
                fw.write(content);
            } finally {
                fw.close();
            }
            log.info("Create file " + target.getAbsolutePath());
        }

        return true;
    }

    public static void append(File target, String content)
            throws IOException {
    }
}
