/*
 * Process-wide singleton that builds a file list from pages. update holds the instance lock while
 * it resets the list and path when index is zero or less, then appends field-by-field copies of
 * the first count items. copyData takes a snapshot under the same lock. These copies share the
 * FileTime objects and values arrays with their sources.
 */
package com.example.yeelens.network;

public final class FileListManager {
	private static FileListManager instance = new FileListManager();
	private FileListData data = new FileListData();

	public static FileListManager getInstance() {
		return instance;
	}

	private String getPath() {
		synchronized (this) {
			return data.path == null ? null: new String(data.path);
		}
	}

	private FileListData copyData() {
		FileListData ret = new FileListData();
		synchronized (this) {
		ret.path = data.path;
		for (int i = 0; i < data.items.size(); i++) {
			FileItem src = (FileItem) data.items.get(i);
			FileItem di = new FileItem();
			di.beginTime = src.beginTime;
			di.endTime = src.endTime;
			di.fileSize = src.fileSize;
			di.fileName = src.fileName;
			di.values = src.values;
			ret.items.add(di);
			}
		}
		return ret;
	}

	/**
	 * items must hold at least count entries, and a count of zero or less appends nothing; 0 is
	 * returned in every case. Example: index 0 with count 3 leaves 3 items, then index 3 with
	 * count 2 gives 5 items and keeps the path.
	 */
	public final int update(String path, short index, short count, FileItem[] items) {
		synchronized (this) {
			if (index <= 0) {
				data.items.clear();
				data.path = path;
			}
			for (int i = 0; i < count; i++) {
				FileItem item = new FileItem();
				item.beginTime = items[i].beginTime;
				item.endTime = items[i].endTime;
				item.fileSize = items[i].fileSize;
				item.fileName = items[i].fileName;
				item.values = items[i].values;
				data.items.add(item);
			}
		}
		return 0;
	}
}
