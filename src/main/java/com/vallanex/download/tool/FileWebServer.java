/*
 * Serves files under the save directory over plain HTTP on a local port and honours one byte range
 * per request. start binds the single shared ServerSocket and runs an accept loop on a daemon
 * thread, which hands each connection to serve on its own thread. serve reads the request line and
 * headers, resolves the path against the canonical save directory, writes a 200 or 206 header,
 * streams the bytes and then closes the socket. Calling start with a different port closes the old
 * socket, which makes the old accept loop throw and exit.
 */
package com.vallanex.download.tool;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;

/**
 * 本地 http 文件服务，把保存目录 SPUtils.getSavePath() 下的文件提供给播放器和投屏，支持 Range
 */
public class FileWebServer {

    /**
     * The socket currently listening. start replaces it under the class lock. When the old socket
     * is closed, its accept thread sees accept throw and ends.
     */
    private static ServerSocket serverSocket;

    // 已在该端口运行时不再启动；端口改了就换到新端口
    public static synchronized void start(int port) {
        if (serverSocket != null && serverSocket.getLocalPort() == port) return;
        final ServerSocket server;
        try {
            if (serverSocket != null) serverSocket.close();
            server = serverSocket = new ServerSocket(port);
        } catch (Exception e) {
            Log.e("FileWebServer", "端口不可用 " + port);
            return;
        }
        // The loop holds the local server, not the field, so replacing the field never moves a
        // running loop onto another socket. Any accept failure, including the one caused by close,
        // ends the loop.
        Thread thread = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (Exception e) {
                    return;
                }
            }
        }, "FileWebServer");
        // As a daemon thread, the accept loop does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    private static void serve(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            // String.valueOf turns a null request line (the peer closed before sending one) into
            // "null". That splits into one element, so the path falls back to root, and root is
            // not a file, so the reply is 404.
            String[] first = String.valueOf(reader.readLine()).split(" ");
            long start = 0;
            long end = -1;
            String line;
            while ((line = reader.readLine()) != null && !line.isEmpty()) {
                if (line.toLowerCase().startsWith("range: bytes=")) {
                    // substring(13) drops the 13-character header prefix. The split limit of -1
                    // keeps a trailing empty part, so "bytes=100-" gives ["100",""] and end stays
                    // -1, meaning "to the end of the file".
                    String[] range = line.substring(13).trim().split("-", -1);
                    start = Long.parseLong(range[0]);
                    if (!range[1].isEmpty()) end = Long.parseLong(range[1]);
                }
            }
            File root = new File(SPUtils.getSavePath()).getCanonicalFile();
            // The query string is cut off and the path is URL-decoded before it is joined to root
            // and made canonical. This means ".." segments are resolved before the prefix check
            // below.
            File file = first.length < 2 ? root : new File(root, URLDecoder.decode(first[1].split("\\?")[0], "UTF-8")).getCanonicalFile();
            // A path that does not resolve under the root path, or that is not a regular file (for
            // example a directory), gets an empty 404.
            if (!file.getPath().startsWith(root.getPath()) || !file.isFile()) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
                return;
            }
            long length = file.length();
            // A missing end, or one past the file, is clamped to the last byte. For a 1000-byte
            // file and "bytes=200-", end becomes 999, and the reply is 206 with Content-Range
            // bytes 200-999/1000 and Content-Length 800.
            if (end < 0 || end >= length) end = length - 1;
            boolean partial = start > 0 || end < length - 1;
            String header = (partial ? "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + start + "-" + end + "/" + length + "\r\n" : "HTTP/1.1 200 OK\r\n")
                    + "Content-Type: " + contentType(file.getName()) + "\r\nAccept-Ranges: bytes\r\nContent-Length: " + (end - start + 1)
                    + "\r\nConnection: close\r\n\r\n";
            out.write(header.getBytes());
            // A HEAD request gets the same headers, including Content-Length, but no body.
            if ("HEAD".equals(first[0])) return;
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                raf.seek(start);
                byte[] buf = new byte[8192];
                long left = end - start + 1;
                int len;
                // Each read asks for at most the bytes still owed, so the loop never sends past
                // end. It also stops early if the file turns out shorter.
                while (left > 0 && (len = raf.read(buf, 0, (int) Math.min(buf.length, left))) != -1) {
                    out.write(buf, 0, len);
                    left -= len;
                }
            }
        } catch (Exception e) {
            // A client that disconnects while streaming lands here and is only logged;
            // try-with-resources closes the socket either way.
            Log.d("FileWebServer", "连接结束 " + e.getMessage());
        }
    }

    /**
     * Picks the MIME type from the lower-cased file name ending; any other ending falls back to a
     * generic binary type.
     */
    private static String contentType(String name) {
        name = name.toLowerCase();
        if (name.endsWith(".mp4")) return "video/mp4";
        if (name.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (name.endsWith(".ts") || name.endsWith(".ts_tmp")) return "video/mp2t";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".png")) return "image/png";
        return "application/octet-stream";
    }
}
