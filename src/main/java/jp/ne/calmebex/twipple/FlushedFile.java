/*
 * Pairs a File with a long timestamp given at construction; both values can be replaced through
 * setters, and nothing here checks or refreshes them.
 */
package jp.ne.calmebex.twipple;

import java.io.File;

/**
 * 掃き出ししたファイルを管理するためのクラス
 *
 */
class FlushedFile {
	private File file;

	private long lastedModified;

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public long getLastedModified() {
		return lastedModified;
	}

	public void setLastedModified(long lastedModified) {
		this.lastedModified = lastedModified;
	}

	public FlushedFile(File f, long l) {
		this.file = f;
		this.lastedModified = l;
	}

}
