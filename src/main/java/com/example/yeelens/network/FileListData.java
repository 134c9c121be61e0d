/*
 * Mutable holder for a path and a raw list whose elements callers cast to FileItem.
 */
package com.example.yeelens.network;

import java.util.ArrayList;
import java.util.List;

public final class FileListData {
	public String path = null;
	public List items = new ArrayList();
}
