/*
 * Plays an animated image decoded with android.graphics.Movie inside a custom view. setResource
 * decodes from bytes or a stream and sizes the view to the movie's pixel size. onDraw then picks
 * the frame from elapsed uptime and requests the next redraw. The ViewType passed to the
 * constructor decides how each frame is scaled.
 */
package jp.ne.calmebex.twipple;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;

import java.io.InputStream;

import jp.ne.calmebex.twipple.common.MyLog;

public class GIFView extends View {
    private Movie movie;
    private ViewType type;
    private long movieStart;

    public GIFView(Context context, ViewType type) {
        super(context);
        this.type = type;
    }

    public void setResource(byte[] data) {
        MyLog.d("Twipple", "ThumbnailImage dataSize=" + data.length);

        movie = Movie.decodeByteArray(data, 0, data.length);
        // A failed decode leaves movie null, so onDraw draws nothing.
        if (movie == null) return;
        MyLog.d("Twipple", "ThumbnailImage width=" + movie.width() + " height=" + movie.height());

        this.setLayoutParams(new LinearLayout.LayoutParams(movie.width(), movie.height()));
        // Zero marks the clock as not started; the first onDraw sets it.
        movieStart = 0;
    }

    public void setResource(InputStream is) {
        movie = Movie.decodeStream(is);
        if (movie == null) return;
        this.setLayoutParams(new LinearLayout.LayoutParams(movie.width(), movie.height()));
        MyLog.d("Twipple", "ThumbnailImage width=" + movie.width() + " height=" + movie.height());

        movieStart = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie != null) {
            long now = SystemClock.uptimeMillis();
            if (movieStart == 0) {   // first time
                movieStart = now;
            }

            int relTime;
            // Wraps elapsed time around the duration so the animation loops; a 1000 ms movie at
            // 2500 ms elapsed shows time 500. A zero duration passes the raw elapsed time instead.
            if (movie.duration() != 0) {
                relTime = (int) ((now - movieStart) % movie.duration());
            } else {
                relTime = (int) (now - movieStart);
            }

            movie.setTime(relTime);

            if (type.equals(ViewType.IMAGE_VIEW)) {
                float s = canvas.getWidth() / (float) movie.width();
                canvas.scale(s, s);
            }

            if (type.equals(ViewType.TIMELINE)) {
				float ws = canvas.getWidth() / (float) movie.width();
				float hs = canvas.getHeight() / (float) movie.height();
				// Both axes use one factor: the width ratio for portrait or square movies, the
				// height ratio otherwise. For example, 200x100 on a 400x300 canvas gives ws 2 and
				// hs 3, so it scales by 3.
				if (movie.width() <= movie.height() ) {
					hs = ws;
				}
                canvas.scale(hs, hs);
			}
            movie.draw(canvas, 0, 0);

            // Requests another draw at once, so frames keep advancing without a timer.
            invalidate();
        }
    }

    public enum ViewType {
        TIMELINE,
        IMAGE_VIEW,
    }
}
