package com.galnetro.commons;

import com.fennex.modules.FileUtility;

/**
 * Records which package the store purchase was made through, so the apps can share it. It checks
 * no purchase. Kept in a file, since GenericDataProvider may serve it from a fresh process.
 */
public class StorePurchase {
    private static final String FILENAME = "StorePurchase.txt";

    /**
     * @return the purchasing package, or null when none is recorded
     */
    public static String getPurchasingPackage() {
        // If the lock cannot be taken nothing is read, and the caller gets the same null as when
        // no package is recorded.
        if (!FileUtility.lockFile(getSavePath())) {
            return null;
        }
        String content = FileUtility.getLockedFileContents(getSavePath());
        FileUtility.unlockFile(getSavePath());
        return content == null || content.isEmpty() ? null : content;
    }

    public static void setPurchasingPackage(String packageName) {
        if (!FileUtility.lockFile(getSavePath())) {
            return;
        }
        // A null name is written as an empty file, which getPurchasingPackage reads back as null.
        FileUtility.writeLockedFile(getSavePath(), packageName == null ? "" : packageName);
        FileUtility.unlockFile(getSavePath());
    }

    private static String getSavePath() {
        return GalnetroActivity.getSavePath(true) + FILENAME;
    }
}
