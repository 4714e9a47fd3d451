/*
 * Decides how pages and video pages are fetched, classified and reshaped, asking an optional
 * downloaded bundle first and falling back to built-in host rules. The bundle's BundleEntry class
 * is loaded by reflection and cached in bundleInfo.entry. Its transcoder object and
 * getTranscodedHttp method are cached in static fields by hasTranscoder. Most public queries ask
 * the entry or transcoder first and use the local rule when no bundle is present or it returns
 * null. updateMainBundle picks bundle metadata from preferences, persists it to config, and loads
 * it directly or through BundleInitThread, guarded by the volatile loading flag. All state is
 * static and shared by every caller.
 */
package com.rennozo.init;

import android.content.Context;
import android.text.TextUtils;

import com.rennozo.R;
import com.rennozo.business.AppStatusUtil;
import com.rennozo.data.BundleInfo;
import com.rennozo.data.WebviewFile;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.Log;
import com.rennozo.util.PrefsStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HTTP;
import org.codehaus.jackson.JsonNode;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.json.JSONException;
import org.json.JSONObject;

import com.rennozo.bundle.BundleLoader;

public class VideoUrlResolver {
    private static final String LOG_TAG = "RennoZo." + VideoUrlResolver.class.getSimpleName();
    /** System property with the base URL of the page transcoder (h2wdisplay.php, sinaurl.php). */
    public static final String H2W_URL_PROPERTY = "rennozo.h2w.url";
    private static final String DEFAULT_H2W_URL = "http://h2w.iask.cn/";
    /**
     * Active bundle, null until setBundleInfo runs; while it is null getBundleEntry returns null
     * and entry-backed lookups use their local defaults.
     */
    private static BundleInfo bundleInfo = null;

    /**
     * Reads the system property, falling back to the default base, and appends a trailing '/' when
     * it is missing so callers can concatenate script names directly; a value ending in 'x'
     * becomes one ending in 'x/'.
     */
    public static String getH2wBaseUrl() {
        String url = System.getProperty(H2W_URL_PROPERTY, DEFAULT_H2W_URL);
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * Replaces the active bundle only; transcoder and transcodeMethod are left as they are, so
     * once hasTranscoder has cached them they keep being used after this call.
     */
    public static void setBundleInfo(BundleInfo bi) {
        bundleInfo = bi;
    }

    /**
     * Lazily creates the entry object: loads packageName + ".BundleEntry" through the bundle's
     * class loader, instantiates it and calls init(Context, int) with the bundle context and the
     * host version code. Only a true result caches the instance in bundleInfo.entry, so a false or
     * failing init is retried on the next call. Returns null when no bundle is set or the bundle
     * has no context.
     */
    private static Object getBundleEntry(Context context) {
        if (bundleInfo != null) {
            if (bundleInfo.entry == null) {
                if (bundleInfo.context == null) {
                    return null;
                }
                String className = bundleInfo.packageName + ".BundleEntry";
                try {
                    ClassLoader cloader = bundleInfo.context.getBundleClassLoader();
                    if (cloader == null) {
                        // entry is still null on this path, so a missing class loader yields null.
                        return bundleInfo.entry;
                    }
                    Class<?> cls = cloader.loadClass(className);
                    Object o = cls.newInstance();
                    Method m = cls.getDeclaredMethod("init", new Class[] { Context.class, int.class });
                    if (m == null) {
                        return bundleInfo.entry;
                    }

                    // The result is unboxed in the test below, so init must return a Boolean; a
                    // null return throws and is logged by the catch like any other reflective
                    // failure.
                    Boolean result = (Boolean) m.invoke(o, new Object[] { bundleInfo.context,
                            AppStatusUtil.getVersionCode(context) });
                    if (result) {
                        bundleInfo.entry = o;
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Exception", e);
                }
            }
            return bundleInfo.entry;
        }

        return null;
    }

    /**
     * Asks the entry's getUserAgent through BundleLoader.invokeNoArgString and uses a fixed mobile
     * browser string whenever that yields null.
     */
    public static String getUserAgent(Context context) {
        String result = null;
        Object o = getBundleEntry(context);
        result = BundleLoader.invokeNoArgString(o, "getUserAgent");
        if (result == null) {
            result = "Mozilla/5.0 (Linux; U; Android 2.3.4; zh-cn; Nexus One Build/GRJ22) "
                    + "AppleWebkit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";
        }
        return result;
    }

    /**
     * Same entry-then-fallback pattern as getUserAgent, with the fallback taken from a string
     * resource; the next two methods follow it as well.
     */
    public static String getIntroProduct(Context context) {
        String result = null;
        Object o = getBundleEntry(context);
        result = BundleLoader.invokeNoArgString(o, "getIntroProduct");
        if (result == null) {
            result = context.getString(R.string.intro_rennozo_product);
        }
        return result;
    }

    public static String getIntroRecommend(Context context) {
        String result = null;
        Object o = getBundleEntry(context);
        result = BundleLoader.invokeNoArgString(o, "getIntroRecommend");
        if (result == null) {
            result = context.getString(R.string.intro_rennozo_recommend);
        }
        return result;
    }

    public static String getLoginHint(Context context) {
        String result = null;
        Object o = getBundleEntry(context);
        result = BundleLoader.invokeNoArgString(o, "getLoginHint");
        if (result == null) {
            result = context.getString(R.string.str_login_hint);
        }
        return result;
    }

    /**
     * Object returned by the entry's getTranscoder; once it and transcodeMethod are both set they
     * are reused for the rest of the process.
     */
    private static Object transcoder = null;

    /**
     * True when both the transcoder and its getTranscodedHttp(HttpClient, String, Boolean,
     * JSONObject) method are cached; otherwise tries to obtain them from the bundle entry, which
     * also triggers entry creation. If getTranscoder yields null or any reflective step throws,
     * the result is false and the next call tries again.
     */
    private static boolean hasTranscoder(Context context) {
        if (transcoder != null && transcodeMethod != null) {
            return true;
        }
        Object o = getBundleEntry(context);
        if (o != null) {
            try {
                Method m = o.getClass().getDeclaredMethod("getTranscoder", new Class[] {});
                if (m != null) {
                    transcoder = m.invoke(o, new Object[] {});
                    if (transcoder != null) {
                        transcodeMethod = transcoder.getClass().getDeclaredMethod("getTranscodedHttp", new Class[] {
                                HttpClient.class, String.class, Boolean.class, JSONObject.class });
                        return (transcodeMethod != null);
                    }
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Exception", e);
            }
        }

        return false;
    }

    /**
     * Set only after transcoder is non-null; hasTranscoder requires both fields.
     */
    private static Method transcodeMethod = null;

    /**
     * With a transcoder, the whole fetch is delegated to it. It reports metadata by filling the
     * passed JSONObject, whose keys are copied into file, with any absent key becoming null. If
     * that call throws, null is returned and no local fetch is attempted. Without a transcoder,
     * fetchPage does the HTTP work locally.
     */
    public static InputStream openTranscodedStream(Context context, HttpClient httpClient, String urlString,
            WebviewFile file, boolean transcode) {
        InputStream is = null;
        if (hasTranscoder(context)) {
            try {
                JSONObject json = new JSONObject();
                is = (InputStream) transcodeMethod.invoke(transcoder, httpClient, urlString, transcode, json);
                if (file != null) {
                    file.contentType = json.optString("contentType", null);
                    file.contentEncode = json.optString("contentEncode", null);
                    file.uuid = json.optString("uuid", null);
                    file.url = json.optString("url", null);
                    file.orgUrl = json.optString("orgUrl", null);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Exception", e);
                is = null;
            }
        } else {
            is = fetchPage(httpClient, urlString, file, transcode);
        }

        return is;
    }

    /**
     * Expands a short link with one GET, taking the Location header of a 301, 302, 303 or 307
     * response; only one hop is followed. URLs without the short-link prefix come back unchanged.
     * Null input or any exception gives null, which makes fetchPage give up.
     */
    private static String resolveShortUrl(HttpClient httpClient, String urlString) {
        if (urlString == null || httpClient == null) {
            return null;
        }

        if (urlString.startsWith("http://t.cn/")) {
            try {
                HttpGet request = new HttpGet(new URI(urlString));
                HttpResponse response = httpClient.execute(request);
                if (response == null) {
                    return null;
                }
                StatusLine status = response.getStatusLine();
                if (status == null) {
                    return null;
                }
                int statusCode = status.getStatusCode();
                if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY || statusCode == HttpStatus.SC_MOVED_TEMPORARILY
                        || statusCode == HttpStatus.SC_SEE_OTHER || statusCode == HttpStatus.SC_TEMPORARY_REDIRECT) {
                    Header location = response.getLastHeader("Location");
                    urlString = location.getValue();
                }
                // The body is consumed so the client's connection is released before fetchPage
                // issues its own request.
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    entity.consumeContent();
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Exception", e);
                return null;
            }
        }
        return urlString;
    }

    /**
     * Local fetch used when no transcoder exists. After short-link expansion the URL may be
     * rewritten to a transcoding proxy, and then redirects are followed by hand. Only a 200
     * response with an acceptable content type yields a stream. file receives the content type,
     * the encoding, a fresh uuid, the requested url and the final URL.
     */
    private static InputStream fetchPage(HttpClient httpClient, String url, WebviewFile file, boolean transcode) {
        InputStream is = null;
        String urlString = resolveShortUrl(httpClient, url);
        // file must be non-null because it receives the metadata; url is checked because it is
        // stored as file.url.
        if (urlString == null || url == null || file == null) {
            return is;
        }

        boolean h2w = transcode;
        // Watch pages under this prefix are fetched directly even when transcoding was requested;
        // other paths on the same host are still rewritten.
        if (urlString.startsWith("http://6.cn/watch/")) {
            h2w = false;
        }
        if (h2w) {
            urlString = rewriteVideoUrl(urlString);
            // rewriteVideoUrl gives null for the social-network hosts and on an encoding failure,
            // and then nothing is fetched.
            if (urlString == null) {
                return is;
            }
        }

        // At most 7 requests are made. A chain of 7 redirects leaves is null, so null is returned
        // without reading a body, while 6 redirects followed by a 200 still return the stream.
        int count = 0;
        while (count < 7) {
            try {
                HttpGet request = new HttpGet(new URI(urlString));
                HttpResponse response = httpClient.execute(request);
                if (response == null) {
                    return null;
                }
                StatusLine status = response.getStatusLine();
                if (status == null) {
                    return null;
                }
                int statusCode = status.getStatusCode();
                if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY || statusCode == HttpStatus.SC_MOVED_TEMPORARILY
                        || statusCode == HttpStatus.SC_SEE_OTHER || statusCode == HttpStatus.SC_TEMPORARY_REDIRECT) {
                    Header location = response.getLastHeader("Location");
                    // Trimmed because the value is passed straight to new URI, which throws on
                    // surrounding whitespace.
                    urlString = location.getValue().trim();
                } else {
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        if (statusCode == HttpStatus.SC_OK) {
                            // The file fields are set before the type check below, so file holds
                            // this metadata even when the page is rejected.
                            file.contentType = getHeaderValue(entity.getContentType());
                            file.contentEncode = getHeaderValue(entity.getContentEncoding());
                            file.uuid = CommonUtils.generateUuid();
                            file.url = url;
                            file.orgUrl = urlString;
                            String t = file.contentType;
                            // A missing content type is accepted. Otherwise the lower-cased type
                            // must contain '/html', '/xhtml' or '/xml': 'text/html; charset=utf-8'
                            // passes, while 'image/png' is drained and null is returned.
                            if (t != null) {
                                t = t.toLowerCase();
                                if (t.indexOf("/html") < 0 && t.indexOf("/xhtml") < 0 && t.indexOf("/xml") < 0) {
                                    entity.consumeContent();
                                    return null;
                                }
                            }
                            is = entity.getContent();
                        } else {
                            // Any other non-redirect status drains the body and returns null.
                            entity.consumeContent();
                        }
                    }
                    // Every non-redirect status ends the loop here; a 200 without an entity also
                    // returns null.
                    return is;
                }
                // Redirect bodies are drained before the next request is issued.
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    entity.consumeContent();
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Exception", e);
                return null;
            }
            count = count + 1;
        }
        return is;
    }

    /**
     * Maps a URL to the proxy that will transcode it. The listed video hosts go through
     * wrapSinaUrl, the social-network hosts give null so they are never fetched, and every other
     * URL goes through the h2w page transcoder.
     */
    private static String rewriteVideoUrl(String url) {
        String result = null;
        if (url == null) {
            return result;
        }

        if (url.startsWith("http://v.youku.com/")) {
            result = wrapSinaUrl(url);
        } else if (url.startsWith("http://player.youku.com/")) {
            result = wrapSinaUrl(url);
        } else if (url.startsWith("http://www.tudou.com/")) {
            result = wrapSinaUrl(url);
        } else if (url.startsWith("http://video.sina.com.cn/")) {
            result = wrapSinaUrl(url);
        } else if (url.startsWith("http://v.ku6.com/")) {
            result = wrapSinaUrl(url);
        } else if (url.startsWith("http://v.ifeng.com/")) {
            result = wrapSinaUrl(url);
        } else if (url.startsWith("http://6.cn/")) {
            result = wrapSinaUrl(url);
        } else if (url.startsWith("http://weibo.com/") || url.startsWith("http://weibo.cn/")
                || url.contains(".weibo.com/") || url.contains(".weibo.cn/")) {
            result = null;
        } else {
            result = wrapIaskUrl(url);
        }

        return result;
    }

    /**
     * Builds the proxy URL with the target UTF-8 form-encoded into u and vt=3 appended. A target
     * containing '?a=1&b=2' is sent as '%3Fa%3D1%26b%3D2', so its own parameters cannot mix with
     * the proxy's.
     */
    private static String wrapSinaUrl(String url) {
        StringBuilder sb = new StringBuilder("http://t.sina.cn/dpool/ttt/sinaurlc.php?u=");
        try {
            sb.append(URLEncoder.encode(url, HTTP.UTF_8));
        } catch (UnsupportedEncodingException e) {
            Log.e(LOG_TAG, "UnsupportedEncodingException", e);
            // UTF-8 support is required of every Java platform; callers still treat null as 'do
            // not fetch'.
            return null;
        }
        sb.append("&vt=3");
        return sb.toString();
    }

    /**
     * Same encoding as wrapSinaUrl, but against the configurable h2w base with h2wdisplay.php and
     * urlId=2.
     */
    private static String wrapIaskUrl(String url) {
        StringBuilder sb = new StringBuilder(getH2wBaseUrl() + "h2wdisplay.php?u=");
        try {
            sb.append(URLEncoder.encode(url, HTTP.UTF_8));
        } catch (UnsupportedEncodingException e) {
            Log.e(LOG_TAG, "UnsupportedEncodingException", e);
            return null;
        }
        sb.append("&urlId=2");
        return sb.toString();
    }

    private static String getHeaderValue(Header header) {
        return header == null ? null : header.getValue();
    }

    /**
     * Version of the built-in code. updateMainBundle only loads a bundle whose version exceeds it,
     * that is 11 or higher.
     */
    public static int getHostVersion() {
        return 10;
    }

    public static int getBundleVersion() {
        // 0 when no bundle is active, so any bundle newer than the host version qualifies.
        return bundleInfo == null ? 0 : bundleInfo.version;
    }

    /**
     * True while a BundleInitThread is running. It is volatile so that the worker thread's final
     * reset is seen by later updateMainBundle calls on other threads.
     */
    static volatile boolean loading = false;

    /**
     * Picks bundle metadata JSON from preferences, preferring the key for the current version code
     * ('b_main_v25' for version 25) over the generic 'b_main'. The JSON is copied into config
     * 'main_bundle_info' only when it differs from the stored copy and parses. The method then
     * parses whatever config holds. If that bundle is newer than both the host and the active
     * bundle, it tries BundleLoader.loadBundle, and starts a download thread when that fails.
     */
    public static void updateMainBundle(Context context) {
        int versionCode = AppStatusUtil.getVersionCode(context);
        // A version code of 0 skips all work.
        if (versionCode != 0) {
            String jsonBInKey = "b_main_v" + versionCode;
            String jsonB = PrefsStore.getString(context, jsonBInKey);
            String jsonC = CommonUtils.getConfigString(context, "main_bundle_info", null);

            // A missing or empty versioned entry falls back to the generic key. A present
            // versioned entry is used even if it fails to parse, in which case config is left
            // unchanged.
            if (jsonB != null && jsonB.length() > 0) {
                if (!jsonB.equals(jsonC)) {
                    BundleInfo bi = BundleLoader.parseBundleInfo(jsonB, versionCode);
                    if (bi != null) {
                        CommonUtils.putConfigString(context, "main_bundle_info", jsonB);
                    }
                }
            } else {
                jsonB = PrefsStore.getString(context, "b_main");
                if (jsonB != null && jsonB.length() > 0 && !jsonB.equals(jsonC)) {
                    BundleInfo bi = BundleLoader.parseBundleInfo(jsonB, versionCode);
                    if (bi != null) {
                        CommonUtils.putConfigString(context, "main_bundle_info", jsonB);
                    }
                }
            }

            // Re-read so the decision uses the config copy, which still holds the previous valid
            // JSON when the new one failed to parse.
            String jsonC2 = CommonUtils.getConfigString(context, "main_bundle_info", null);
            BundleInfo bi = BundleLoader.parseBundleInfo(jsonC2, versionCode);
            // With host version 10 and an active bundle at 12, a stored bundle at 13 is loaded,
            // while one at 12 or lower is ignored.
            if (bi != null
                    && (bi.version > getHostVersion())
                    && (bi.version > getBundleVersion())) {

                if (BundleLoader.loadBundle(context, bi)) {
                    setBundleInfo(bi);
                    BundleLoader.cleanOldVersions(context, bi);
                } else if (!loading) {
                    loading = true;
                    new BundleInitThread(context, bi).start();
                }
            }
        }
    }

    /**
     * A non-null transcoder answer wins. Otherwise the result is true only for URLs of the form
     * h2w base + 'sinaurl.php?u=http...'.
     */
    public static boolean isH2wVideo(Context context, String url) {
        if (hasTranscoder(context)) {
            Boolean result = BundleLoader.invokeBooleanMethod(transcoder, "isVideoH2w", new Class<?>[] { String.class },
                    new Object[] { url });
            if (result != null) {
                return result.booleanValue();
            }
        }
        return isH2wUrl(url);
    }

    /**
     * Transcoder answer first; otherwise the fixed page patterns in isVideoPage decide.
     */
    public static boolean isVideoUrl(Context context, String url) {
        if (hasTranscoder(context)) {
            Boolean result = BundleLoader
                    .invokeBooleanMethod(transcoder, "isVideoUrl", new Class<?>[] { String.class },
                            new Object[] { url });
            if (result != null) {
                return result.booleanValue();
            }
        }
        return isVideoPage(url);
    }

    private static boolean isH2wUrl(String url) {
        return url == null ? false : url.startsWith(getH2wBaseUrl() + "sinaurl.php?u=http");
    }

    /**
     * The two indexOf tests require the fragment after the first character, which holds for any
     * full URL with a scheme; the middle rule is a plain prefix match.
     */
    private static boolean isVideoPage(String url) {
        boolean result = false;
        if (url != null) {
            if (url.indexOf(".3g.sina.com.cn/tv/video/") > 0) {
                result = true;
            } else if (url.startsWith("http://v.iask.com/v_play_ipad.php?")) {
                result = true;
            } else if (url.indexOf(".3gp?vid=ifeng") > 0) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Returns a JSON format telling where in a page the video fields sit, from the transcoder or
     * else from per-host string resources. isTranscoded selects the format for proxy-transcoded
     * pages or for original pages.
     */
    private static String getVideoJsonFormat(Context context, String url, Boolean isTranscoded) {
        String result = null;
        if (hasTranscoder(context)) {
            result = BundleLoader.invokeStringMethod(transcoder, "getVideoJsonFormat", new Class<?>[] {
                    String.class, Boolean.class }, new Object[] { url, isTranscoded });
            if (result != null) {
                return result;
            }
        }

        result = getVideoFormatByHost(context, url, isTranscoded);
        return result;
    }

    /**
     * The result is a JSON string holding imageUrl, lowQuality and highQuality where found. '{}'
     * means nothing was found, and null means no format applies or parsing failed. Callers treat a
     * length of 2 or less as 'no play button'.
     */
    public static String getPlayButton(Context context, String url, String html) {
        String result = null;
        if (hasTranscoder(context)) {
            result = BundleLoader.invokeStringMethod(transcoder, "getPlayButton", new Class<?>[] { String.class,
                    String.class }, new Object[] { url, html });
            if (result != null) {
                return result;
            }
        }

        result = parseVideoInfo(context, url, html);
        return result;
    }

    /**
     * Cleans the HTML into a tree, then applies the format's mapping for img, low_quality and
     * high_quality. Only absolute http values, plus rtsp for the two streams, are kept, so a
     * relative image src is dropped. If the format lacks any of the three keys, getJSONObject
     * throws and the whole result is null.
     */
    private static String parseVideoInfo(Context context, String url, String html) {
        String result = null;
        String format = getVideoJsonFormat(context, url, true);
        if (format != null) {
            String imageUrl = null;
            String lowQuality = null;
            String highQuality = null;
            try {
                JSONObject json = new JSONObject();
                HtmlCleaner cleaner = new HtmlCleaner();
                TagNode node = cleaner.clean(html);
                JSONObject jsonFormat = new JSONObject(format);
                imageUrl = extractByKey(node, jsonFormat, "img");
                if (imageUrl != null && imageUrl.startsWith("http://")) {
                    json.put("imageUrl", imageUrl);
                }

                lowQuality = extractByKey(node, jsonFormat, "low_quality");
                if (lowQuality != null && (lowQuality.startsWith("http://") || lowQuality.startsWith("rtsp://"))) {
                    json.put("lowQuality", lowQuality);
                }

                highQuality = extractByKey(node, jsonFormat, "high_quality");
                if (highQuality != null && (highQuality.startsWith("http://") || highQuality.startsWith("rtsp://"))) {
                    json.put("highQuality", highQuality);
                }

                result = json.toString();
            } catch (JSONException e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            } catch (Exception e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
        }
        return result;
    }

    /**
     * Each mapping names an element, an attribute and a position. {element:'img', attribute:'src',
     * position:1} returns the src of the second img found, or null when the page has fewer than
     * two.
     */
    private static String extractByKey(TagNode node, JSONObject jsonFormat, String key) throws JSONException {
        String result = null;
        if (node == null) {
            return result;
        }

        JSONObject mapping = jsonFormat.getJSONObject(key);
        String tag = mapping.getString("element");
        String attribute = mapping.getString("attribute");
        int position = mapping.getInt("position");
        TagNode[] nodes = node.getElementsByName(tag, true);
        if (nodes.length > position) {
            result = nodes[position].getAttributeByName(attribute);
        }

        return result;
    }

    /**
     * Decodes the URL first so that a host inside an encoded proxy parameter is still found.
     * Matching is by substring, and the first host in this chain's order wins; the player host
     * matches but gets no format.
     */
    private static String getVideoFormatByHost(Context context, String url, Boolean isTranscoded) {
        String result = null;
        String u = null;
        try {
            u = URLDecoder.decode(url, HTTP.UTF_8);
        } catch (UnsupportedEncodingException e) {
            Log.e(LOG_TAG, "UnsupportedEncodingException", e);
            return result;
        }

        if (u.indexOf("http://v.youku.com/") > -1) {
            result = getFormatForHost(context, isTranscoded, "http://v.youku.com/");
        } else if (u.indexOf("http://player.youku.com/") > -1) {
            // no format for the youku player
        } else if (u.indexOf("http://www.tudou.com/") > -1) {
            result = getFormatForHost(context, isTranscoded, "http://www.tudou.com/");
        } else if (u.indexOf("http://3g.sina.com.cn/") > -1) {
            result = getFormatForHost(context, isTranscoded, "http://3g.sina.com.cn/");
        } else if (u.indexOf("http://v.ku6.com/") > -1) {
            result = getFormatForHost(context, isTranscoded, "http://v.ku6.com/");
        } else if (u.indexOf("http://v.ifeng.com/") > -1) {
            result = getFormatForHost(context, isTranscoded, "http://v.ifeng.com/");
        } else if (u.indexOf("http://6.cn/watch/") > -1) {
            // Watch pages are passed on as the bare host prefix, which is the form
            // getFormatForHost checks.
            result = getFormatForHost(context, isTranscoded, "http://6.cn/");
        }
        return result;
    }

    /**
     * Only the first host has formats for both states, and its transcoded format is the resource
     * shared with the 3g host. The 6.cn host has only an untranscoded format and the others only
     * transcoded ones, so for those isTranscoded=false gives null. isTranscoded must be non-null.
     */
    private static String getFormatForHost(Context context, Boolean isTranscoded, String prefix) {
        String result = null;
        if (prefix.startsWith("http://v.youku.com/")) {
            result = isTranscoded.booleanValue() ? context.getString( R.string.json_video_sina_transcoded_format )
                : context.getString( R.string.json_video_youku_format );
        } else if (prefix.startsWith("http://6.cn/")) {
            if (!isTranscoded.booleanValue()) {
                result = context.getString(R.string.json_video_6_cn_format);
            }
        } else if (prefix.startsWith("http://www.tudou.com/")) {
            result = isTranscoded.booleanValue() ? context.getString( R.string.json_video_tudou_transcoded_format ) : null;
        } else if (prefix.startsWith("http://3g.sina.com.cn/")) {
            result = isTranscoded.booleanValue() ? context.getString( R.string.json_video_sina_transcoded_format ) : null;
        } else if (prefix.startsWith("http://v.ifeng.com/")) {
            result = isTranscoded.booleanValue() ? context.getString( R.string.json_video_ifeng_transcoded_format ) : null;
        } else if (prefix.startsWith("http://v.ku6.com/")) {
            result = isTranscoded.booleanValue() ? context.getString( R.string.json_video_ku6_transcoded_format ) : null;
        }

        return result;
    }

    /**
     * Transcoder answer first; otherwise playability is decided by the host list in isPlayableUrl.
     */
    public static boolean canPlay(Context context, String url) {
        if (hasTranscoder(context)) {
            Boolean result = BundleLoader
                    .invokeBooleanMethod(transcoder, "canPlay", new Class<?>[] { String.class },
                            new Object[] { url });
            if (result != null) {
                return result.booleanValue();
            }
        }
        return isPlayableUrl(url);
    }

    public static boolean canPlayByDefaultPlayer(Context context, String url) {
        if (hasTranscoder(context)) {
            Boolean result = BundleLoader.invokeBooleanMethod(transcoder, "canPlayByDefaultPlayer",
                    new Class<?>[] { String.class }, new Object[] { url });
            if (result != null) {
                return result.booleanValue();
            }
        }
        return isNotRtsp(url);
    }

    /**
     * Decodes first so that an encoded target inside a proxy URL still matches; malformed percent
     * escapes make the result false. The player host is checked only so that it stays false.
     */
    private static boolean isPlayableUrl(String url) {
        boolean result = false;
        if (url != null) {
            String u = null;
            try {
                u = URLDecoder.decode(url, HTTP.UTF_8);
            } catch (UnsupportedEncodingException e) {
                Log.e(LOG_TAG, "UnsupportedEncodingException", e);
                return result;
            } catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, "IllegalArgumentException", e);
                return result;
            }

            if (u.indexOf("http://v.youku.com/") > -1) {
                result = true;
            } else if (u.indexOf("http://player.youku.com/") > -1) {
                // the youku player is not playable
            } else if (u.indexOf("http://www.tudou.com/") > -1) {
                result = true;
            } else if (u.indexOf("http://3g.sina.com.cn") > -1) {
                result = true;
            } else if (u.indexOf("http://v.ku6.com/") > -1) {
                result = true;
            } else if (u.indexOf("http://v.ifeng.com") > -1) {
                result = true;
            } else if (u.indexOf("http://video.sina.com.cn/") > -1) {
                result = true;
            } else if (u.indexOf("http://6.cn/watch/") > -1) {
                result = true;
            } else if (u.indexOf("http://music.sina.com.cn/yueku/i/") > -1) {
                result = true;
            } else if (u.indexOf("http://www.xiami.com/song/") > -1) {
                result = true;
            }
        }
        return result;
    }

    private static boolean isNotRtsp(String url) {
        boolean result = false;
        if (url != null) {
            String u = null;
            try {
                u = URLDecoder.decode(url, HTTP.UTF_8);
            } catch (UnsupportedEncodingException e) {
                Log.e(LOG_TAG, "UnsupportedEncodingException", e);
                return result;
            }

            if (!u.startsWith("rtsp://")) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Uses the transcoder's answer when it is non-null, otherwise the local flash check.
     */
    public static boolean checkIsFlash(Context context, String url, String html) {
        if (hasTranscoder(context)) {
            Boolean result = BundleLoader.invokeBooleanMethod(transcoder, "checkIsFlash", new Class<?>[] { String.class,
                    String.class }, new Object[] { url, html });
            return result != null ? result.booleanValue() : isFlashVideo(context, url, html);
        } else {
            return isFlashVideo(context, url, html);
        }
    }

    /**
     * A playable page counts as flash when no play button can be extracted (null or '{}') but an
     * untranscoded format exists for its host.
     */
    private static boolean isFlashVideo(Context context, String url, String html) {
        boolean result = false;
        if (isPlayableUrl(url)) {
            String format = getPlayButton(context, url, html);
            if (format == null || format.length() <= 2) {
                format = getVideoJsonFormat(context, url, false);
                if (format != null) {
                    result = true;
                }
            }
        }
        return result;
    }

    public static String getSimpleHtml(Context context, String url, String html) {
        String result = null;
        if (hasTranscoder(context)) {
            result = BundleLoader.invokeStringMethod(transcoder, "getSimpleHtml", new Class<?>[] { String.class,
                    String.class }, new Object[] { url, html });
            if (result != null) {
                return result;
            }
        }

        result = buildHtmlPage(context, url, html);
        return result;
    }

    // Returns the original html unless the page is a flash video that can be reduced to a simple page.
    private static String buildHtmlPage(Context context, String url, String html) {
        // The title mapping gives an element and a position. The flash mapping gives an
        // attribute/value pair that selects elements, the attribute holding the embed markup, and
        // a position. The chosen embed is resized to 800x528 and placed in a minimal page above
        // the HTML-escaped title.
        String result = html;
        // Song pages on the second music host are playable but are returned untouched.
        if (isPlayableUrl(url) && !isXiamiSongUrl(url)) {
            String format = getPlayButton(context, url, html);
            if (format == null || format.length() <= 2) {
                format = getVideoJsonFormat(context, url, false);
                if (format == null) {
                    return html;
                }

                try {
                    HtmlCleaner cleaner = new HtmlCleaner();
                    CleanerProperties prop = cleaner.getProperties();
                    prop.setAllowHtmlInsideAttributes(true);
                    prop.setOmitUnknownTags(true);
                    TagNode node = cleaner.clean(html);
                    JsonNode json = CommonUtils.parseJson(format);
                    JsonNode title = json.get("title");
                    String tag = title.get("element").getTextValue();
                    int pos = title.get("position").getIntValue();
                    String titleTxt = "";
                    TagNode[] nodes = node.getElementsByName(tag, true);
                    if (nodes.length > pos) {
                        titleTxt = nodes[pos].getText().toString();
                    }

                    JsonNode flashNode = json.get("flash");
                    String att = flashNode.get("attribute").getTextValue();
                    String attV = flashNode.get("value").getTextValue();
                    String flashF = flashNode.get("flash").getTextValue();
                    pos = flashNode.get("position").getIntValue();
                    nodes = node.getElementsByAttValue(att, attV, true, true);
                    String flashV = "";
                    if (nodes.length > pos) {
                        flashV = nodes[pos].getAttributeByName(flashF);
                        // For this prefix the attribute value is HTML-unescaped before it is
                        // cleaned as markup.
                        if (url.indexOf("http://6.cn/watch") > -1) {
                            flashV = org.apache.commons.lang.StringEscapeUtils.unescapeHtml(flashV);
                        }
                    }

                    TagNode flashNode2 = cleaner.clean(flashV);
                    TagNode[] embedNodes = flashNode2.getElementsByName("embed", true);
                    // Only the first embed is resized. If the flash markup has none, null is
                    // returned instead of the original page.
                    if (embedNodes.length > 0) {
                        TagNode en = embedNodes[0];
                        en.setAttribute("width", "800");
                        en.setAttribute("height", "528");
                        flashV = cleaner.getInnerHtml(flashNode2);
                        result = "<html><head /><body>" + flashV + "<h1>" + TextUtils.htmlEncode(titleTxt)
                                + "</h1></body></html>";
                    } else {
                        result = null;
                    }
                } catch (IOException e) {
                    if (Log.E()) {
                        Log.e(LOG_TAG, e.getMessage(), e);
                    }
                    result = null;
                }
            }
        }
        return result;
    }

    /**
     * Transcoder answer first; otherwise only pages under the music prefix checked by
     * isSinaMusicUrl redirect.
     */
    public static boolean shouldRedirect(Context context, String url) {
        if (hasTranscoder(context)) {
            Boolean result = BundleLoader.invokeBooleanMethod(transcoder, "shouldRedirect",
                    new Class<?>[] { String.class }, new Object[] { url });
            if (result != null) {
                return result;
            }
        }
        return isSinaMusicUrl(url);
    }

    private static boolean isSinaMusicUrl(String url) {
        return url != null && url.startsWith("http://music.sina.com.cn/yueku/i/");
    }

    private static boolean isXiamiSongUrl(String url) {
        return url != null && url.startsWith("http://www.xiami.com/song/");
    }

    /**
     * Transcoder answer first; otherwise the player URL is built from the music page itself.
     */
    public static String getRedirectUrl(Context context, String url, String html) {
        String result = null;
        if (hasTranscoder(context)) {
            result = BundleLoader.invokeStringMethod(transcoder, "getRedirectUrl", new Class<?>[] { String.class,
                    String.class }, new Object[] { url, html });
            if (result != null) {
                return result;
            }
        }

        result = parseSinaMusicUrl(context, url, html);
        return result;
    }

    /**
     * Reads the onclick of the first element whose class is hidden1 and builds the player URL from
     * two parts of it: the text between '([' and the next ',' as id, and the text between 'true,'
     * and the next ')' as coFlag. For example, 'f([123,true,1)' gives id=123 and coFlag=1.
     */
    private static String parseSinaMusicUrl(Context context, String url, String html) {
        String result = null;
        if (html == null || url == null) {
            return result;
        }

        if (url.startsWith("http://music.sina.com.cn/yueku/i/")) {
            HtmlCleaner cleaner = new HtmlCleaner();
            TagNode node = cleaner.clean(html);
            TagNode[] nodes = node.getElementsByAttValue("class", "hidden1", true, true);
            if (nodes != null && nodes.length > 0) {
                TagNode newNode = nodes[0];
                String onclick = newNode.getAttributeByName("onclick");
                if (onclick != null && onclick.length() > 0) {
                    StringBuilder sb = new StringBuilder("http://music.sina.com.cn/yueku/m.php?id=");
                    sb.append(substringBetween(onclick, "([", ","));
                    sb.append("&FLAG_ADDLIST=0&coFlag=");
                    sb.append(substringBetween(onclick, "true,", ")"));
                    result = sb.toString();
                }
            }
        }

        return result;
    }

    /**
     * Finds the first open, then the first close found from that open's start, and returns the
     * text between them. It returns null when open is absent or no close follows. For example,
     * ('a(b)c', '(', ')') gives 'b'.
     */
    private static String substringBetween(String str, String open, String close) {
        int start = open.length();
        int end = close.length();
        int start2 = str.indexOf(open);
        String result = null;
        if (start2 >= 0) {
            int end2 = str.indexOf(close, start2);
            if (end2 >= start2 + start) {
                result = str.substring(start2 + start, end2);
            }
        }
        return result;
    }

}
