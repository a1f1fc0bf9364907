package com.ralrovik.libator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * file helpers
 */
public class Util {
    private static final String CLASS_NAME = Util.class.getName();

    /**
     * appended to a file name to name its backup
     */
    public static final String BACKUP_EXTENSION = ".bak";

    /**
     * copy the file to its backup, replacing an older backup
     */
    public static void backupFile(final String pFilename) throws IOException {
        Logger.info(CLASS_NAME, "backupFile", pFilename);
        Files.copy(new File(pFilename).toPath(), new File(pFilename + BACKUP_EXTENSION).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * copy the backup over the file
     */
    public static void restoreFile(final String pFilename) throws IOException {
        Logger.info(CLASS_NAME, "restoreFile", pFilename);
        Files.copy(new File(pFilename + BACKUP_EXTENSION).toPath(), new File(pFilename).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }
}
