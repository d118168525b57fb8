package com.elritia.phoenix;

// Registers Android expansion files as pack files
public class PackFileRegistry extends DCFile {
    // Finds additional pack files and registers them for loading.
    public void registerExtraPackFiles() {
        ExpansionFileManager fileManager = ExpansionFileManager.getInstance();
        if (fileManager!=null) {
            // Checks the patch file, then the main file. Each is registered only if it exists, and
            // a null manager registers nothing.
            String filePath = fileManager.getExpansionFilePath(false);
            if (fileManager.fileExists(filePath)) {
                nativeRegisterPackFile(filePath, false);
            }
            filePath = fileManager.getExpansionFilePath(true);
            if (fileManager.fileExists(filePath)) {
                nativeRegisterPackFile(filePath, false);
            }
        }
    }
}
