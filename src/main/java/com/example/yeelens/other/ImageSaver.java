package com.example.yeelens.other;

/**
 * The name and full path of the last snapshot a renderer saved.
 */
public final class ImageSaver {
	private String fileName;
	private String filePath;

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}
