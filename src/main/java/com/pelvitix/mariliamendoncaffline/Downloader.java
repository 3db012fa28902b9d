package com.pelvitix.mariliamendoncaffline;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the Shoutcast-style status page (/7.html on the stream's host and port) of a live
 * stream off the main thread. The page's body holds "current listeners,status,peak,max,unique,
 * bitrate,song title".
 *
 * A failure is reported first, from the background thread, as onFailure(stream URL, code):
 * -1 the URL cannot be used or the answer is not HTTP, -3 the server sent no status page (these
 * will not change when asked again), -2 the server could not be reached or read, or the HTTP
 * status of any other answer than 200. Either way onDownloaded follows on the main thread, with
 * DownloadResult.empty() after a failure, so that the screen never waits on its progress dialog.
 */
class Downloader extends AsyncTask<String, Void, DownloadResult> implements TrackInfoTask {

    interface DownloadListener {
        void onDownloaded(DownloadResult result);

        void onFailure(String url, int statusCode);
    }

    private static final int TIMEOUT_MS = 10000;

    private final DownloadListener listener;

    Downloader(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        String url = urls[0];
        int code;
        try {
            URL statusUrl = new URL(new URL(url), "/7.html");
            // This check runs before the cast below, which would fail for any scheme that is
            // neither http nor https.
            if (!statusUrl.getProtocol().startsWith("http"))
                throw new MalformedURLException(url);
            HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                // Shoutcast servers send the status page only to browsers, the stream otherwise.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                // getResponseCode gives -1 when the answer is not valid HTTP. That value is
                // reported as is, the same code as an unusable URL.
                code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    DownloadResult result = parse(read(connection.getInputStream()));
                    if (result != null)
                        return result;
                    // The server answered 200 but the body has no seven parsable fields.
                    code = -3;
                }
            } finally {
                // The connection is disconnected on every path, including a successful return.
                connection.disconnect();
            }
        } catch (MalformedURLException e) {
            code = -1;
        } catch (IOException e) {
            code = -2;
        }

        // After cancel() nothing is reported. AsyncTask calls onCancelled instead of
        // onPostExecute, so the listener hears nothing either way.
        if (!isCancelled())
            listener.onFailure(url, code);
        return DownloadResult.empty();
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        listener.onDownloaded(result);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            // The body is decoded as UTF-8, whatever charset the server names.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The status page's fields, or null when the page does not hold them. */
    private static DownloadResult parse(String html) {
        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // This also covers a missing "</body>", where end is -1.
        if (start < 0 || end < start)
            return null;

        // The limit of 7 keeps commas inside the song title. For example, "5,1,10,100,4,128,Song,
        // Live" gives the title "Song, Live".
        String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        // Fewer fields, or a non-number in the first six, gives null and so code -3.
        if (fields.length < 7)
            return null;
        try {
            return new DownloadResult(Integer.parseInt(fields[0].trim()),
                Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
                Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
                Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
