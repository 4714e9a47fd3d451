/*
 * Downloads images, emoticon images and HTML pages over HTTP into cache folders split by day and
 * by a two-character prefix, and reads cached pages back as text. Two static slots each hold one
 * reusable HttpClient, one for images and one for pages; callers take the client out and put it
 * back when done. Image and page downloads record their relative paths in CacheStore. Failed image
 * downloads, and some page downloads, are queued as slow tasks on TaskSyncManager unless the
 * caller asked for an immediate download. Reading a page back goes through decodeHtml, which picks
 * a charset and rejects text that is not markup, and the cache entry is removed when the file
 * cannot be used.
 */
package com.rennozo.util;

import android.content.Context;
import android.text.format.DateFormat;

import com.rennozo.channel.weibo.Emotion;
import com.rennozo.data.Channel;
import com.rennozo.data.PlayButton;
import com.rennozo.data.TaskItem;
import com.rennozo.data.WebviewFile;
import com.rennozo.init.VideoUrlResolver;
import com.rennozo.storage.CacheStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.codehaus.jackson.JsonNode;

public class ResourceDownloader {
    private static final String TAG = "RennoZo."
            + ResourceDownloader.class.getSimpleName();
    /**
     * Single slot for a reusable image client. takeImageClient empties it, and callers store their
     * client back in a finally block. While one download holds the client, others get a freshly
     * built one, and the last one put back overwrites the slot.
     */
    private static HttpClient imageClient = null;
    /**
     * Same single-slot scheme for page clients, except that new clients also get
     * CustomRedirectHandler.
     */
    private static HttpClient htmlClient = null;

    /**
     * Returns the pooled client and empties the slot. When the slot is empty it builds a new
     * client with a 10-second connect timeout, a 30-second read timeout and the resolver's user
     * agent. The new client is not stored here; it enters the slot only when a caller puts it
     * back. Synchronized, so two callers never take the same pooled client, though the put-backs
     * are plain writes.
     */
    private static synchronized HttpClient takeImageClient(Context context) {
        if (imageClient == null) {
            final HttpParams mHttpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(mHttpParams, 10 * 1000);
            HttpConnectionParams.setSoTimeout(mHttpParams, 30 * 1000);
            HttpProtocolParams.setUserAgent(mHttpParams, VideoUrlResolver
                    .getUserAgent(context));
            return new DefaultHttpClient(mHttpParams);
        }

        HttpClient temp = imageClient;
        imageClient = null;
        return temp;
    }

    /**
     * Works like takeImageClient and also sets CustomRedirectHandler on each new client.
     */
    private static synchronized HttpClient takeHtmlClient(Context context) {
        if (htmlClient == null) {
            final HttpParams mHttpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(mHttpParams, 10 * 1000);
            HttpConnectionParams.setSoTimeout(mHttpParams, 30 * 1000);
            HttpProtocolParams.setUserAgent(mHttpParams, VideoUrlResolver
                    .getUserAgent(context));
            DefaultHttpClient tempHtmlClient = new DefaultHttpClient(
                    mHttpParams);
            tempHtmlClient.setRedirectHandler(new CustomRedirectHandler());
            return tempHtmlClient;
        }
        HttpClient temp = htmlClient;
        htmlClient = null;
        return temp;
    }

    /**
     * Copies until read returns 0 or -1 and returns the byte count. Neither stream is closed here,
     * so callers must close both.
     */
    private static int copyStream(final InputStream inputStream,
            final FileOutputStream fileOutputStream) throws IOException {
        byte[] buff = new byte[1024];
        int count;
        int totalLength = 0;
        while ((count = inputStream.read(buff)) > 0) {
            fileOutputStream.write(buff, 0, count);
            totalLength += count;
        }

        return totalLength;
    }

    /**
     * GETs url with the image client and writes the response body into the caller's stream,
     * returning its length. The client goes back to the slot even when execute or the copy throws.
     */
    private static int downloadToStream(Context context, Channel channel,
            FileOutputStream fileOutputStream, String url) throws IOException {
        HttpClient client = null;
        try {
            client = takeImageClient(context);
            HttpGet getRequest = new HttpGet(url);
            HttpResponse response = client.execute(getRequest);
            HttpEntity entity = response.getEntity();
            InputStream inputStream = entity.getContent();
            return copyStream(inputStream, fileOutputStream);
        } finally {
            imageClient = client;
        }
    }

    /**
     * Counts bytes as they are written and throws once the count reaches limit, so the file keeps
     * what was written before the throw. With limit 2048 and full 1024-byte reads, the second read
     * brings the count to 2048 and throws. A body of exactly limit bytes therefore fails too, and
     * any count that is returned is below limit.
     */
    private static int copyStreamWithLimit(final InputStream inputStream,
            final FileOutputStream fileOutputStream, int limit)
            throws IOException {
        byte[] buff = new byte[1024];
        int count;
        int totalLength = 0;
        while ((count = inputStream.read(buff)) > 0) {
            fileOutputStream.write(buff, 0, count);
            totalLength += count;
            if (totalLength >= limit) {
                throw new IOException("too large file. limit=" + limit);
            }
        }
        return totalLength;
    }

    /**
     * Saves the body of url to tempFileName, capped by limit, and returns its length. The file is
     * closed and the client returned first. Any failure, checked or not, then reaches the caller
     * unchanged through sneakyThrow, though no throws clause is declared.
     */
    public static int downloadFileWithLimit(Context context, String url,
            String tempFileName, int limit) {
        try {
            HttpClient client = null;
            try {
                client = takeImageClient(context);
                HttpGet getRequest = new HttpGet(url);
                HttpResponse response = client.execute(getRequest);
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                FileOutputStream fileOutputStream = new FileOutputStream(
                        tempFileName);
                try {
                    return copyStreamWithLimit(inputStream, fileOutputStream, limit);
                } finally {
                    fileOutputStream.close();
                }
            } finally {
                imageClient = client;
            }
        } catch (Throwable t) {
            throw ResourceDownloader.<RuntimeException>sneakyThrow(t);
        }
    }

    /**
     * Downloads an image into a new file under cachePath and records it in CacheStore, returning
     * the byte count. It returns 0 after three failed fetches or when the file cannot be opened.
     */
    public static int downloadImage(Context context, Channel channel,
            String imgUrl, int cacheType, boolean downloadImmediately) {
        if (Log.D())
            Log.d(TAG, "downloadImage url=" + imgUrl);
        // The random key names the file, and its first two characters pick the subfolder. The path
        // is <day>/<two chars>/<key>.img relative to cachePath, and only this relative form is
        // stored in the cache.
        String fileKey = CommonUtils.generateUuid();
        String datePrefix;
        // cache type 2 is filed under the previous day's folder
        if (cacheType == 2) {
            // Calendar.add also rolls back the month and year when the current day is the first of
            // a month.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, -1);
            datePrefix = DateFormat.format("yyyyMMdd", calendar.getTime())
                    .toString();
        } else {
            datePrefix = DateFormat.format("yyyyMMdd", new Date()).toString();
        }
        String relativeFileName = datePrefix + "/" + fileKey.substring(0, 2)
                + "/" + fileKey + ".img";
        CommonUtils.makeDir(ImageUtils.cachePath, datePrefix);
        CommonUtils.makeDir(ImageUtils.cachePath + datePrefix + "/",
                fileKey.substring(0, 2));
        String fileName = ImageUtils.cachePath + relativeFileName;
        // Each attempt reopens and truncates the same file. A failed fetch moves on to the next
        // attempt, while a file that cannot be opened ends the loop. A close that throws after a
        // success also lands in the outer catch, which discards the pending return and ends the
        // loop.
        for (int retry = 0; retry < 3; retry++) {
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(
                        fileName);
                int totalLength = 0;
                try {
                    totalLength = downloadToStream(context, channel,
                            fileOutputStream, imgUrl);
                    CacheStore.getInstance(context).putImage(imgUrl,
                            relativeFileName, cacheType, 0);
                    return totalLength;
                } catch (IOException ioe) {
                    continue;
                } finally {
                    fileOutputStream.close();
                }
            } catch (IOException io) {
                Log.e(TAG, "error when open file", io);
                break;
            }
        }

        // Queues a slow task of type 10 with four retries, whose JSON content holds the cache type
        // and the URL. Callers passing downloadImmediately=true get only the 0.
        if (!downloadImmediately) {
            TaskItem item = new TaskItem();
            item.id = channel._id + System.currentTimeMillis();
            item.created = System.currentTimeMillis();
            item.channelId = channel._id;
            item.taskType = 10;
            item.retryCount = 4;
            JsonNode root = CommonUtils.newObjectNode();
            CommonUtils.putJsonInt(root, "type", cacheType);
            CommonUtils.putJsonString(root, "url", imgUrl);
            item.content = root.toString();
            TaskSyncManager.getInstance(context).addSlowTask(item.id, item);
        }
        return 0;
    }

    /**
     * Looks up the cached page for url and returns its decoded text. It returns null when url, the
     * entry or its file name is missing.
     */
    public static String getLocalHtmlByUrl(Context context, String url) {
        if (url == null) {
            return null;
        }
        WebviewFile webviewFile = CacheStore.getInstance(context).getHtml(url);
        if (webviewFile == null) {
            return null;
        }
        if (webviewFile.fileName == null) {
            return null;
        }
        String fileName = ImageUtils.htmlDirPath + webviewFile.fileName;
        if (Log.D())
            Log.d(TAG, "getLocalHtml fileName=" + fileName);
        try {
            InputStream inputStream = new FileInputStream(fileName);
            try {
                String content = decodeHtml(webviewFile, CommonUtils
                        .readStream(inputStream));
                if (content != null) {
                    return content;
                }
            } finally {
                inputStream.close();
            }
        } catch (OutOfMemoryError outOfMemoryError) {
            return null;
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }

        // Reached when the file could not be read or decodeHtml rejected it. The entry is removed
        // only while external storage is mounted, so entries survive while it is unmounted.
        if (CommonUtils.isExternalStorageMounted()) {
            CacheStore.getInstance(context).removeHtml(url);
        }
        return null;
    }

    /**
     * Same steps as getLocalHtmlByUrl, but starting from a WebviewFile already in hand. A bad file
     * removes the entry by webviewFile.url.
     */
    public static String getLocalHtml(Context context, WebviewFile webviewFile) {
        if (webviewFile == null) {
            return null;
        }
        if (webviewFile.fileName == null) {
            return null;
        }
        String fileName = ImageUtils.htmlDirPath + webviewFile.fileName;
        if (Log.D())
            Log.d(TAG, "getLocalHtml fileName=" + fileName);
        try {
            InputStream inputStream = new FileInputStream(fileName);
            try {
                String content = decodeHtml(webviewFile, CommonUtils
                        .readStream(inputStream));
                if (content != null) {
                    return content;
                }
            } finally {
                inputStream.close();
            }
        } catch (OutOfMemoryError outOfMemoryError) {
            return null;
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }

        if (CommonUtils.isExternalStorageMounted()) {
            CacheStore.getInstance(context).removeHtml(webviewFile.url);
        }
        return null;
    }

    /**
     * Returns the text after the first occurrence of open, up to endChar. If endChar is missing or
     * directly follows open, close=false returns the rest of str and close=true returns null.
     * Example: for "text/html; charset=gbk" with open "charset=" and ';', start is 11 and no ';'
     * follows, so end is -1 and close=false yields "gbk". Null also comes back when open is absent
     * or ends str.
     */
    private static String substringBetween(String str, String open,
            char endChar, boolean close) {
        if ((str == null) || (open == null)) {
            return null;
        }
        int openLen = open.length();
        int start = str.indexOf(open);
        if ((start >= 0) && (start + openLen < str.length())) {
            int end = str.indexOf(endChar, start);
            if (end > start + openLen) {
                return str.substring(start + openLen, end);
            }
            if (!close) {
                return str.substring(start + openLen);
            }
        }
        return null;
    }

    /**
     * Turns the stored bytes into page text, or returns null when the text cannot be used.
     */
    private static String decodeHtml(WebviewFile webviewFile, byte[] data) {
        if (data == null) {
            return null;
        }
        if (webviewFile == null) {
            return null;
        }
        String fileEncoding = null;
        String mimeType = "text/html";
        if (webviewFile.contentType != null) {
            String contentType = webviewFile.contentType;
            if (Log.D())
                Log.d(TAG, "contentType=" + contentType);
            // The charset comes from the charset= parameter of the stored content type, read up to
            // ';' or the end. A non-null contentEncode overrides it, and utf-8 is used when the
            // result is null or empty. mimeType keeps the part before the first ';' and is used
            // only in logging.
            fileEncoding = substringBetween(contentType, "charset=", ';', false);
            mimeType = contentType;
            int index = contentType.indexOf(';');
            if (index > 0) {
                mimeType = contentType.substring(0, index);
            }
        }
        if (webviewFile.contentEncode != null) {
            fileEncoding = webviewFile.contentEncode;
            if (Log.D())
                Log.d(TAG, "contentEncode=" + fileEncoding);
        }
        if (fileEncoding == null || fileEncoding.length() == 0) {
            fileEncoding = "utf-8";
        }
        if (Log.D())
            Log.d(TAG, "fileEncoding=" + fileEncoding);
        if (Log.D())
            Log.d(TAG, "mimeType=" + mimeType);

        String rt = null;
        try {
            // An unknown charset name returns null, because rt is still unset at this point.
            rt = new String(data, fileEncoding);
        } catch (UnsupportedEncodingException uee) {
            Log.e(TAG, "UnsupportedEncodingException", uee);
            return rt;
        }
        // Only text that starts, in any letter case, with <html, <!DOC or <?xml is accepted.
        // Anything else, including text shorter than five characters, gives null.
        if (rt.length() >= 5) {
            String tag = rt.substring(0, 5);
            if (tag.equalsIgnoreCase("<html") || tag.equalsIgnoreCase("<!DOC")
                    || tag.equalsIgnoreCase("<?xml")) {
                // Only the first 1024 characters, lowercased, are searched, both for the two fixed
                // phrases that cause rejection and for a meta charset.
                int len = rt.length() > 1024 ? 1024 : rt.length();
                String tmp = rt.substring(0, len).toLowerCase();
                if (tmp.indexOf("错误提示") >= 0) {
                    return null;
                }
                if (tmp
                        .indexOf("service temporarily unavailable") >= 0) {
                    return null;
                }
                // The meta value is read up to a double quote, then up to a single quote;
                // close=true ignores a value with no closing quote. If it names a charset other
                // than the one used, the original bytes are decoded again: a header of utf-8 with
                // a meta charset=gbk gives a gbk decode. tmp is lowercased and the comparison
                // ignores case; an unknown meta charset gives null.
                String htmlEncoding = substringBetween(tmp,
                        "text/html; charset=", '"', true);
                if (htmlEncoding == null) {
                    htmlEncoding = substringBetween(tmp, "text/html; charset=",
                            '\'', true);
                }
                if (htmlEncoding == null || htmlEncoding.length() == 0) {
                    htmlEncoding = fileEncoding;
                }
                if (Log.D())
                    Log.d(TAG, "htmlEncoding=" + htmlEncoding);
                if (!htmlEncoding.equalsIgnoreCase(fileEncoding)) {
                    try {
                        rt = new String(data, htmlEncoding);
                    } catch (UnsupportedEncodingException uee) {
                        Log.e(TAG, "UnsupportedEncodingException", uee);
                        rt = null;
                    }
                }
                return rt;
            }
        }
        return null;
    }

    /**
     * Opens url through VideoUrlResolver.openTranscodedStream with a new WebviewFile, whose uuid
     * and orgUrl are read afterwards. The stream is saved as <day>/<two chars of uuid>/<uuid>.html
     * under htmlDirPath and recorded with putHtml. Returns the byte count, or 0 after three failed
     * attempts; this method never queues a task.
     */
    public static int downloadHtml(Context context, Channel channel, String url,
            boolean downloadImmediately) {
        if (Log.D())
            Log.d(TAG, "downloadHtml url=" + url);
        for (int retry = 0; retry < 3; retry++) {
            WebviewFile webviewFile = new WebviewFile();
            InputStream inputStream = null;
            HttpClient client = null;
            try {
                client = takeHtmlClient(context);
                inputStream = VideoUrlResolver.openTranscodedStream(context,
                        client, url, webviewFile, downloadImmediately);
            } finally {
                // The client goes back to the slot here only when no stream was opened. Otherwise
                // it stays taken until the stream is closed in the last finally block.
                if (inputStream == null) {
                    htmlClient = client;
                }
            }
            if (inputStream == null) {
                continue;
            }
            String uuid = webviewFile.uuid;
            String datePrefix = DateFormat.format("yyyyMMdd", new Date())
                    .toString();
            String relativeFileName = datePrefix + "/" + uuid.substring(0, 2)
                    + "/" + uuid + ".html";
            CommonUtils.makeDir(ImageUtils.htmlDirPath, datePrefix);
            CommonUtils.makeDir(ImageUtils.htmlDirPath + datePrefix + "/", uuid
                    .substring(0, 2));
            String fileName = ImageUtils.htmlDirPath + relativeFileName;
            // Set before putHtml so the cache records the relative path, which getLocalHtml
            // resolves against htmlDirPath.
            webviewFile.fileName = relativeFileName;
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(
                        fileName);
                int totalLength = 0;
                try {
                    totalLength = copyStream(inputStream, fileOutputStream);
                    CacheStore.getInstance(context).putHtml(url, webviewFile, 0);
                    // When the page is for playable video but no play URL can be taken from it,
                    // the page is fetched again through downloadHtmlWithRetry with isRetry=false,
                    // and that length replaces this one. downloadImmediately is true there, so a
                    // failed refetch queues no task.
                    if (downloadImmediately && VideoUrlResolver.canPlay(context, webviewFile.orgUrl)) {
                        // The page is read back from the file just written, so a page that
                        // decodeHtml rejects gives null content and may remove the cache entry
                        // just added.
                        String content = getLocalHtml(context, webviewFile);
                        PlayButton playButton = parsePlayButton(context, webviewFile, content);
                        if (playButton != null) {
                            String playUrl = playButton.lowQuality;
                            if (playUrl == null || playUrl.equals(""))
                                playUrl = playButton.highQuality;
                            if (playUrl == null || playUrl.equals("")) {
                                totalLength = downloadHtmlWithRetry(context, channel, url, true, false);
                            }
                        } else {
                            totalLength = downloadHtmlWithRetry(context, channel, url, true, false);
                        }
                    }
                    return totalLength;
                } catch (IOException ioe) {
                    continue;
                } finally {
                    fileOutputStream.close();
                }
            } catch (IOException io) {
                // A file that cannot be opened is logged and the loop continues, so the next
                // attempt fetches the page again, whereas downloadImage stops.
                Log.e(TAG, "error when open file", io);
            } finally {
                // The stream is closed before the client is returned, so the client is handed out
                // again only after its response is done.
                CommonUtils.closeQuietly(inputStream);
                htmlClient = client;
            }
        }

        return 0;
    }

    /**
     * Works like downloadHtml, but passes isRetry rather than downloadImmediately to
     * openTranscodedStream, checks for a play URL only when isRetry is set, and may queue a task
     * on failure.
     */
    public static int downloadHtmlWithRetry(Context context, Channel channel, String url,
            boolean downloadImmediately, boolean isRetry) {
        if (Log.D())
            Log.d(TAG, "downloadHtml url=" + url);
        for (int retry = 0; retry < 3; retry++) {
            WebviewFile webviewFile = new WebviewFile();
            InputStream inputStream = null;
            HttpClient client = null;
            try {
                client = takeHtmlClient(context);
                inputStream = VideoUrlResolver.openTranscodedStream(context,
                        client, url, webviewFile, isRetry);
            } finally {
                // Here the client is put back as soon as the stream is opened, before the stream
                // is read.
                htmlClient = client;
            }
            if (inputStream == null) {
                continue;
            }
            String uuid = webviewFile.uuid;
            String datePrefix = DateFormat.format("yyyyMMdd", new Date())
                    .toString();
            String relativeFileName = datePrefix + "/" + uuid.substring(0, 2)
                    + "/" + uuid + ".html";
            CommonUtils.makeDir(ImageUtils.htmlDirPath, datePrefix);
            CommonUtils.makeDir(ImageUtils.htmlDirPath + datePrefix + "/", uuid
                    .substring(0, 2));
            String fileName = ImageUtils.htmlDirPath + relativeFileName;
            webviewFile.fileName = relativeFileName;
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(
                        fileName);
                int totalLength = 0;
                try {
                    totalLength = copyStream(inputStream, fileOutputStream);
                    CacheStore.getInstance(context).putHtml(url, webviewFile, 0);
                    if (isRetry && VideoUrlResolver.canPlay(context, webviewFile.orgUrl)) {
                        String content = getLocalHtml(context, webviewFile);
                        PlayButton playButton = parsePlayButton(context, webviewFile, content);
                        // without a playable url the page is queued as a task instead
                        if (playButton != null) {
                            String playUrl = playButton.lowQuality;
                            if (playUrl == null || playUrl.equals(""))
                                playUrl = playButton.highQuality;
                            if (playUrl == null || playUrl.equals("")) {
                                // break skips both the remaining attempts and the return of the
                                // length. So 0 is returned even though the page was written and
                                // cached, and any queued task carries type=false.
                                isRetry = false;
                                break;
                            }
                        } else {
                            isRetry = false;
                            break;
                        }
                    }
                    return totalLength;
                } catch (IOException ioe) {
                    continue;
                } finally {
                    fileOutputStream.close();
                }
            } catch (IOException io) {
                Log.e(TAG, "error when open file", io);
            }
        }

        // Type 18 task with four retries. Its type field holds isRetry, which is false after the
        // break above and keeps the caller's value after three failed fetches.
        if (!downloadImmediately) {
            TaskItem item = new TaskItem();
            item.id = channel._id + System.currentTimeMillis();
            item.created = System.currentTimeMillis();
            item.channelId = channel._id;
            item.taskType = 18;
            item.retryCount = 4;
            JsonNode root = CommonUtils.newObjectNode();
            CommonUtils.putJsonString(root, "url", url);
            CommonUtils.putJsonBoolean(root, "type", isRetry);
            item.content = root.toString();
            TaskSyncManager.getInstance(context).addSlowTask(item.id, item);
        }
        return 0;
    }

    /**
     * Saves an emoticon image under emotionDirPath, named after the last path segment of its URL
     * plus .img. A URL ending in face/smile.gif gives smile.gif.img, and a later download with the
     * same name overwrites it. Returns true after the first successful fetch and records nothing
     * in CacheStore; a file that cannot be opened ends the attempts.
     */
    public static boolean downloadEmotion(Context context, Channel channel,
            Emotion emotion) {
        if (emotion == null) {
            return false;
        }
        String imgUrl = emotion.url;
        if (Log.D())
            Log.d(TAG, "downloadEmotionFile url=" + imgUrl);
        String fileName = new File(imgUrl).getName() + ".img";
        String tempFileName = ImageUtils.emotionDirPath + fileName;
        for (int retry = 0; retry < 3; retry++) {
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(
                        tempFileName);
                try {
                    downloadToStream(context, channel, fileOutputStream, imgUrl);
                    return true;
                } catch (IOException ioe) {
                    continue;
                } finally {
                    fileOutputStream.close();
                }
            } catch (IOException io) {
                Log.e(TAG, "error when open emotion file", io);
                break;
            }
        }

        return false;
    }

    /**
     * Asks VideoUrlResolver for a play button description of the page at orgUrl and copies its
     * imageUrl, lowQuality and highQuality text fields into a PlayButton. Returns null when orgUrl
     * is null, when the answer is null or at most two characters long (so "{}" is skipped), or
     * when parsing fails, because the object is created only after parseJson succeeds. Fields
     * missing from the JSON stay unset.
     */
    private static PlayButton parsePlayButton(Context context, WebviewFile webviewFile, String content) {
        PlayButton playButton = null;
        String url = webviewFile.orgUrl;
        if (url != null) {
            String str = VideoUrlResolver.getPlayButton(context, url, content);
            if (str != null && str.length() > 2) {
                try {
                    JsonNode root = CommonUtils.parseJson(str);
                    playButton = new PlayButton();
                    JsonNode child = root.get("imageUrl");
                    if (child != null) {
                        playButton.imageUrl = child.getTextValue();
                    }
                    child = root.get("lowQuality");
                    if (child != null) {
                        playButton.lowQuality = child.getTextValue();
                    }
                    child = root.get("highQuality");
                    if (child != null) {
                        playButton.highQuality = child.getTextValue();
                    }
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
        return playButton;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so the
        // compiler sees no checked exception while the original Throwable is thrown unchanged. The
        // RuntimeException return type only lets callers write throw sneakyThrow(t); the method
        // never returns.
        throw (T) thrown;
    }
}
