/*
 * Stand-in for the K4L video trimmer view (not served here): reads the video's length and shows
 * it when asked; on save it cuts the stretch from the start up to the maximum duration (the whole
 * video when shorter) into a new MP4 in the destination folder, using isoparser.
 */
package life.knowledge4.videotrimmer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import life.knowledge4.videotrimmer.interfaces.OnK4LVideoListener;
import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;

public class K4LVideoTrimmer extends FrameLayout {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private TextView mVideoInfo;
    private Uri mSrc;
    private String mFinalPath;
    private int mMaxDuration;
    private OnTrimVideoListener mOnTrimVideoListener;
    private OnK4LVideoListener mOnK4LVideoListener;

    public K4LVideoTrimmer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only a hidden length label is built here, unlike the library's view, which also lays out
        // a video player, a timeline and a range bar for choosing the part to keep.
        mVideoInfo = new TextView(context);
        mVideoInfo.setVisibility(GONE);
        addView(mVideoInfo, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    /**
     * In milliseconds; 0 or less keeps the whole video.
     */
    public void setMaxDuration(int maxDuration) {
        // The value is kept as given and read as milliseconds by trim, whereas the library's
        // setter takes seconds and multiplies them by 1000, so a caller written for the library
        // (for example 10 for ten seconds) would cut after 10 ms here.
        mMaxDuration = maxDuration;
    }

    public void setOnTrimVideoListener(OnTrimVideoListener onTrimVideoListener) {
        mOnTrimVideoListener = onTrimVideoListener;
    }

    public void setOnK4LVideoListener(OnK4LVideoListener onK4LVideoListener) {
        mOnK4LVideoListener = onK4LVideoListener;
    }

    public void setVideoInformationVisibility(boolean visible) {
        mVideoInfo.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setDestinationPath(String finalPath) {
        mFinalPath = finalPath;
    }

    /**
     * Reads the length off the main thread; the text and onVideoPrepared follow on the main
     * thread, a file that can't be read goes to onError.
     */
    public void setVideoURI(final Uri videoURI) {
        mSrc = videoURI;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final long length = readLength(videoURI.getPath());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            long seconds = length / 1000;
                            mVideoInfo.setText(String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60));
                            if (mOnK4LVideoListener != null) {
                                mOnK4LVideoListener.onVideoPrepared();
                            }
                        }
                    });
                } catch (Exception e) {
                    postError(e);
                }
            }
        }).start();
    }

    /**
     * Calls onTrimStarted, then cuts off the main thread; the new file's path comes back through
     * getResult on the main thread, a failure through onError.
     */
    public void onSaveClicked() {
        if (mOnTrimVideoListener != null) {
            mOnTrimVideoListener.onTrimStarted();
        }
        final Uri src = mSrc;
        final String finalPath = mFinalPath;
        final int maxDuration = mMaxDuration;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final File dst = trim(new File(src.getPath()), new File(finalPath), maxDuration);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnTrimVideoListener != null) {
                                mOnTrimVideoListener.getResult(Uri.parse(dst.getAbsolutePath()));
                            }
                        }
                    });
                } catch (Exception e) {
                    postError(e);
                }
            }
        }).start();
    }

    private void postError(final Exception e) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnTrimVideoListener != null) {
                    mOnTrimVideoListener.onError(e.toString());
                }
            }
        });
    }

    private static long readLength(String path) throws IOException {
        FileDataSourceImpl dataSource = new FileDataSourceImpl(path);
        try {
            return lengthOf(MovieCreator.build(dataSource));
        } finally {
            dataSource.close();
        }
    }

    /**
     * The longest track's length in milliseconds.
     */
    private static long lengthOf(Movie movie) {
        long length = 0;
        for (Track track : movie.getTracks()) {
            length = Math.max(length, track.getDuration() * 1000 / track.getTrackMetaData().getTimescale());
        }
        return length;
    }

    /**
     * Keeps each track's samples from the start up to min(maxDuration, length) and writes them as
     * a new MP4 in folder.
     */
    private static File trim(File src, File folder, int maxDuration) throws IOException {
        FileDataSourceImpl dataSource = new FileDataSourceImpl(src);
        try {
            Movie movie = MovieCreator.build(dataSource);
            long end = lengthOf(movie);
            if (maxDuration > 0 && maxDuration < end) {
                end = maxDuration;
            }
            List<Track> tracks = movie.getTracks();
            movie.setTracks(new LinkedList<Track>());
            for (Track track : tracks) {
                long endTime = end * track.getTrackMetaData().getTimescale() / 1000;
                long[] durations = track.getSampleDurations();
                long time = 0;
                int endSample = 0;
                while (endSample < durations.length && time < endTime) {
                    time += durations[endSample];
                    endSample++;
                }
                movie.addTrack(new CroppedTrack(track, 0, endSample));
            }
            Container container = new DefaultMp4Builder().build(movie);
            if (!folder.exists() && !folder.mkdirs()) {
                throw new IOException("cannot create " + folder);
            }
            File dst = new File(folder, "trim_" + System.currentTimeMillis() + ".mp4");
            FileOutputStream fos = new FileOutputStream(dst);
            try {
                container.writeContainer(fos.getChannel());
            } finally {
                fos.close();
            }
            return dst;
        } finally {
            dataSource.close();
        }
    }
}
