/*
 * Makes skip(n) advance the full n unless the stream ends: it repeats the wrapped skip and reads
 * one byte whenever that skip returns zero.
 */
package jp.ne.calmebex.twipple;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * ネットワークのストリームで skip が途中で 0 を返す問題を回避する。
 * skip(n) は EOF に達するまで n バイト読み飛ばす。
 */
public class PatchInputStream extends FilterInputStream {

	public PatchInputStream(InputStream in) {
		super(in);
	}

	@Override
	public long skip(long n) throws IOException {
		long m = 0L;
		while (m < n) {
			long skipped = in.skip(n - m);
			if (skipped == 0L) {
				if (read() < 0) {
					break;
				}
				skipped = 1;
			}
			m += skipped;
		}
		return m;
	}
}
