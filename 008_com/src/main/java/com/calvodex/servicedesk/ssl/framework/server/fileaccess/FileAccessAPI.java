package com.calvodex.servicedesk.ssl.framework.server.fileaccess;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** The server's files that the SSL set-up writes (key stores): made and deleted by path. */
public class FileAccessAPI {

	private static final FileAccessAPI INSTANCE = new FileAccessAPI();

	public static FileAccessAPI getInstance() {
		return INSTANCE;
	}

	/** Makes the file, and its folders, when it is not there; true when it was made. */
	public boolean createNewFile(String path) throws IOException {
		File file = new File(path);
		if (file.getParentFile() != null) {
			Files.createDirectories(file.getParentFile().toPath());
		}
		return file.createNewFile();
	}

	public boolean deleteFile(String path) throws IOException {
		return Files.deleteIfExists(new File(path).toPath());
	}

	/** The paths of the files under the folder, its sub-folders' too, that the filter takes (all for null); none when there is no folder. */
	public java.util.ArrayList<String> getFilesListWithRecursion(String dirPath, java.io.FileFilter filter) {
		java.util.ArrayList<String> paths = new java.util.ArrayList<>();
		File[] files = new File(dirPath).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isDirectory()) {
				paths.addAll(getFilesListWithRecursion(files[i].getPath(), filter));
			} else if (filter == null || filter.accept(files[i])) {
				paths.add(files[i].getPath());
			}
		}
		return paths;
	}

	public String getFileName(String path) {
		return new File(path).getName();
	}
}
