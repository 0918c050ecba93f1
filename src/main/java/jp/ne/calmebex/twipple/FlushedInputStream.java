/*
 * Keeps calling the wrapped stream's skip, and reads a single byte whenever that call makes no
 * progress, so skip(n) falls short of n only when the stream ends.
 */
package jp.ne.calmebex.twipple;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * skip(n) が n バイト未満しか進まないストリームでも、EOF までは要求どおり読み飛ばす。
 * BitmapFactory.decodeStream に渡すためのもの。
 */
public class FlushedInputStream extends FilterInputStream {

	public FlushedInputStream(InputStream inputStream) {
		super(inputStream);
	}

	@Override
	public long skip(long n) throws IOException {
		long totalBytesSkipped = 0L;
		while (totalBytesSkipped < n) {
			long bytesSkipped = in.skip(n - totalBytesSkipped);
			// A zero result does not prove end of stream, so one byte is read to tell a stalled
			// stream from a finished one.
			if (bytesSkipped == 0L) {
				int b = read();
				if (b < 0) {
					break; // EOF
				} else {
					bytesSkipped = 1;
				}
			}
			totalBytesSkipped += bytesSkipped;
		}
		return totalBytesSkipped;
	}
}
