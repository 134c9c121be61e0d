/*
 * Describes one file through public fields that callers fill in: name, begin and end times, size
 * and an int array. clone is the shallow Object.clone, so a copy shares the FileTime objects and
 * the values array with the original.
 */
package com.example.yeelens.network;

public final class FileItem implements Cloneable {
	public String fileName;
	public FileTime beginTime;
	public FileTime endTime;
	public int fileSize;
	public int values[];
	private long getDuration() {
		// Duration in milliseconds as end minus begin, each taken from FileTime.toMillis; it is
		// negative when end comes before begin.
		long begin = this.beginTime.toMillis();
		long end = this.endTime.toMillis();
		return end - begin;
	}
    @Override
    public final Object clone()
            throws CloneNotSupportedException
    {
        return super.clone();
    }

	@Override
	public final String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("FileItem{");
		builder.append("strFileName='").append(this.fileName).append('\'');
		// Both times must be non-null here, or toString throws NullPointerException.
		builder.append(", fileBeginTime=").append(this.beginTime.toString());
		builder.append(", fileEndTime=").append(endTime.toString());
		builder.append(", nFileSize=").append(fileSize);
		builder.append('}');
		return builder.toString();

	}

}
