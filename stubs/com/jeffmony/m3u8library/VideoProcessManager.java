// Stand-in for com.jeffmony.m3u8library.VideoProcessManager, a native (ffmpeg) library not served by Maven Central.
// It joins a local playlist's init segment (#EXT-X-MAP) and its #EXTINF segments, in playlist order, into one output file
// (no remuxing), reporting progress, failure and finish to the listener on the calling thread.
package com.jeffmony.m3u8library;

import com.jeffmony.m3u8library.listener.IVideoTransformListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;

public class VideoProcessManager {

    private static final VideoProcessManager INSTANCE = new VideoProcessManager();

    public static VideoProcessManager getInstance() {
        return INSTANCE;
    }

    public void transformM3U8ToMp4(String m3u8Path, String outputPath, IVideoTransformListener listener) {
        try {
            File playlist = new File(m3u8Path);
            List<File> parts = new ArrayList<>();
            // As in HLS, a URI line is a media segment only when an #EXTINF tag line comes before it.
            boolean segment = false;
            String text;
            try (BufferedSource in = Okio.buffer(Okio.source(playlist))) {
                text = in.readUtf8();
            }
            for (String line : text.split("\n")) {
                line = line.trim();
                if (line.startsWith("#EXT-X-MAP:")) {
                    int start = line.indexOf("URI=\"") + 5;
                    parts.add(resolve(playlist, line.substring(start, line.indexOf('"', start))));
                } else if (line.startsWith("#EXTINF:")) {
                    segment = true;
                } else if (segment && !line.isEmpty() && !line.startsWith("#")) {
                    parts.add(resolve(playlist, line));
                    segment = false;
                }
            }
            if (parts.isEmpty()) throw new IllegalArgumentException("no segments in " + m3u8Path);
            try (BufferedSink out = Okio.buffer(Okio.sink(new File(outputPath)))) {
                for (int i = 0; i < parts.size(); i++) {
                    try (Source part = Okio.source(parts.get(i))) {
                        out.writeAll(part);
                    }
                    listener.onTransformProgress(100f * (i + 1) / parts.size());
                }
            }
        } catch (Exception e) {
            listener.onTransformFailed(e);
            return;
        }
        listener.onTransformFinished();
    }

    private static File resolve(File playlist, String uri) {
        File file = new File(uri);
        return file.isAbsolute() ? file : new File(playlist.getParentFile(), uri);
    }
}
