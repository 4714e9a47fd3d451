package com.rennozo.util;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.rennozo.R;
import com.rennozo.business.AppStatusUtil;
import com.rennozo.ui.NormalCustomDialog;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

/**
 * 常见一些工具类，如,生成唯一标识、生成图片文件夹路径等等
 * 
 */
public class CommonUtils {
	private static final String logTag = "RennoZo."
			+ CommonUtils.class.getSimpleName();

	private static final ObjectMapper jsonMapper;

	static {
		jsonMapper = new ObjectMapper();
	}

	private static MessageDigest messageDigest = null;
	private static Random random = null;

	/**
	 * 生成唯一标识符
	 * 
	 */
	public static String generateUuid() {
		return UUID.randomUUID().toString().replaceAll("-", "");
	}

	/**
	 * 解析Json字符串到JsonNode对象
	 * 
	 * @param jsonTxt
	 *            Json数据字符串
	 * @return 返回解析后的JsonNode数据类型
	 */
	public static JsonNode parseJson(String jsonTxt) throws IOException {
		return jsonTxt == null ? null : jsonMapper.readTree(jsonTxt);
	}

	/**
	 * Json类型解析为T类型对象
	 * 
	 * @param node
	 *            Json类型
	 * @param t
	 *            T类型
	 * @return 解析后的T类型对象
	 * @throws IOException
	 */
	public static <T> T fromJsonNode(JsonNode node, Class<T> t)
			throws IOException {
		return node == null ? null : jsonMapper.readValue(node, t);
	}

	/**
	 * json字符串转换为Bean对象
	 * 
	 * @param jsonTxt
	 *            json字符串
	 * @param t
	 *            类的实例Class
	 * @return 解析后的Bean对象
	 * @throws IOException
	 */
	public static <T> T fromJson(String jsonTxt, Class<T> t) throws IOException {
		return jsonTxt == null ? null : jsonMapper.readValue(jsonTxt, t);
	}

	/**
	 * Bean对象转换为Json字符串
	 * 
	 * @param obj
	 *            Bean对象
	 * @return 解析后的Json字符串
	 * @throws IOException
	 */
	public static String toJson(Object obj) throws IOException {
		return obj == null ? null : jsonMapper.writeValueAsString(obj);
	}

	// ----------------设置相关----------------

	private static SharedPreferences configPrefs = null;
	private static SharedPreferences defaultPrefs = null;

	@SuppressWarnings("deprecation")
	private static SharedPreferences getDefaultPrefs(Context context) {
		if (defaultPrefs == null) {
			defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		}
		return defaultPrefs;
	}

	/**
	 * 获取基本配置信息，只读取指定名字的数据
	 * 
	 * @param context
	 *            上下文对象
	 * @param key
	 *            定义的Key值
	 * @param defValue
	 *            默认值
	 * @return 读取后的值
	 */
	public static synchronized boolean getDefaultBoolean(Context context,
			String key, boolean defValue) {
		return getDefaultPrefs(context).getBoolean(key, defValue);
	}

	/**
	 * 获取基本配置信息，只读取指定名字的数据
	 * 
	 * @param context
	 *            上下文对象
	 * @param key
	 *            定义的Key值
	 * @param defValue
	 *            默认值
	 * @return 读取后的值
	 */
	public static synchronized String getDefaultString(Context context,
			String key, String defValue) {
		return getDefaultPrefs(context).getString(key, defValue);
	}

	/**
	 * 获取基本配置信息，只读取指定名字的数据
	 * 
	 * @param context
	 *            上下文对象
	 * @param key
	 *            定义的Key值
	 * @param defValue
	 *            默认值
	 * @return 读取后的值
	 */
	public static synchronized int getDefaultInt(Context context, String key,
			int defValue) {
		String defaultValue = getDefaultPrefs(context).getString(key, null);
		int result = defValue;
		if (defaultValue != null) {
			try {
				result = Integer.valueOf(defaultValue);
			} catch (NumberFormatException e) {
			}
		}
		return result;
	}

	// 私有Perference文件
	private static SharedPreferences getConfigPrefs(Context context) {
		if (configPrefs == null) {
			configPrefs = context.getApplicationContext()
					.getSharedPreferences("config_prefs", Context.MODE_PRIVATE);
		}
		return configPrefs;
	}

	/**
	 * 获取基本配置信息，只读取指定名字的数据
	 * 
	 * @param context
	 *            上下文对象
	 * @param key
	 *            定义的Key值
	 * @param defValue
	 *            默认值
	 * @return 读取后的值
	 */
	public static synchronized boolean getConfigBoolean(Context context,
			String key, boolean defValue) {
		return getConfigPrefs(context).getBoolean(key, defValue);
	}

	/**
	 * 获取基本配置信息，只读取指定名字的数据
	 * 
	 * @param context
	 *            上下文对象
	 * @param key
	 *            名称
	 * @param defValue
	 *            默认值
	 * @return int类型数据
	 */
	public static synchronized int getConfigInt(Context context, String key,
			int defValue) {
		return getConfigPrefs(context).getInt(key, defValue);
	}

	/**
	 * 获取基本配置信息，只读取指定名字的数据
	 * 
	 * @param context
	 *            上下文对象
	 * @param key
	 *            定义的Key值
	 * @param defValue
	 *            默认值
	 * @return 读取后的值
	 */
	public static synchronized long getConfigLong(Context context, String key,
			long defValue) {
		return getConfigPrefs(context).getLong(key, defValue);
	}

	/**
	 * 获取基本配置信息，只读取指定名字的数据
	 * 
	 * @param context
	 *            上下文对象
	 * @param key
	 *            定义的Key值
	 * @param defValue
	 *            默认值
	 * @return 读取后的值
	 */
	public static synchronized String getConfigString(Context context,
			String key, String defValue) {
		return getConfigPrefs(context).getString(key, defValue);
	}

	/**
	 * 存储基本配置信息
	 * 
	 * @param context
	 *            上下文对象
	 * @param key
	 *            名称
	 * @param value
	 *            数据值
	 */
	public static synchronized void putConfigBoolean(Context context,
			String key, boolean value) {
		SharedPreferences.Editor editor = getConfigPrefs(context).edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * 存储基本配置信息
	 * 
	 * @param context
	 *            上下文对象
	 * @param key
	 *            名称
	 * @param value
	 *            数据值
	 */
	public static synchronized void putConfigInt(Context context, String key,
			int value) {
		SharedPreferences.Editor editor = getConfigPrefs(context).edit();
		editor.putInt(key, value);
		editor.commit();
	}

	/**
	 * 存储基本配置信息
	 * 
	 * @param context
	 *            上下文对象
	 * @param key
	 *            名称
	 * @param value
	 *            数据值
	 */
	public static synchronized void putConfigLong(Context context, String key,
			long value) {
		SharedPreferences.Editor editor = getConfigPrefs(context).edit();
		editor.putLong(key, value);
		editor.commit();
	}

	/**
	 * 存储基本配置信息
	 * 
	 * @param context
	 *            上下文对象
	 * @param key
	 *            名称
	 * @param value
	 *            数据值
	 */
	public static synchronized void putConfigString(Context context,
			String key, String value) {
		SharedPreferences.Editor editor = getConfigPrefs(context).edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * 存储基本配置信息
	 * 
	 * @param pref
	 *            配置对象
	 * @param key
	 *            名称
	 * @param value
	 *            数据值
	 */
	public static synchronized void putPrefString(SharedPreferences pref,
			String key, String value) {
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * 移除基本配置信息
	 * 
	 * @param pref
	 *            配置对象
	 * @param key
	 *            名称
	 */
	public static synchronized void removePref(SharedPreferences pref,
			String key) {
		SharedPreferences.Editor editor = pref.edit();
		editor.remove(key);
		editor.commit();
	}

	/**
	 * 生成CustomDialog
	 * 
	 * @param context
	 *            上下文对象
	 * @param title
	 *            标题
	 * @param message
	 *            内容
	 * @return Dialog
	 */
	public static NormalCustomDialog createCustomDialog(Context context,
			int title, int message, IDialogCallback callback) {
		return new NormalCustomDialog(context, title, message, callback);
	}

	/**
	 * 生成CustomDialog
	 * 
	 * @param context
	 *            上下文对象
	 * @param title
	 *            标题
	 * @param message
	 *            内容
	 * @param callback
	 *            回调函数
	 * @return Dialog
	 */
	public static NormalCustomDialog createCustomDialog(Context context,
			String title, String message, IDialogCallback callback) {
		return new NormalCustomDialog(context, title, message, callback);
	}

	/**
	 * 生成CustomDialog
	 * 
	 * @param context
	 *            上下文对象
	 * @param title
	 *            标题
	 * @param message
	 *            内容
	 * @param isCanCancel
	 *            是否可以取消
	 * @param callback
	 *            回调函数
	 * @return Dialog
	 */
	public static NormalCustomDialog createCustomDialog(Context context,
			String title, String message, boolean isCanCancel,
			boolean setMessageGravity, IDialogCallback callback) {
		return new NormalCustomDialog(context, title, message, isCanCancel,
				setMessageGravity, callback);
	}

	/**
	 * 生成CustomDialog
	 * 
	 * @param context
	 *            上下文对象
	 * @param title
	 *            标题
	 * @param message
	 *            内容
	 * @param setMessageGravity
	 *            是否设置内容的对齐方式
	 * @param callback
	 *            回调函数
	 * @return Dialog
	 */
	public static NormalCustomDialog createCustomDialog(Context context,
			int title, int message, boolean setMessageGravity,
			IDialogCallback callback) {
		return new NormalCustomDialog(context, title, message,
				setMessageGravity, callback);
	}

	/**
	 * 生成CustomDialog
	 * 
	 * @param context
	 *            上下文对象
	 * @param title
	 *            标题
	 * @param message
	 *            内容
	 * @param okButton
	 *            确定按钮显示的文本内容
	 * @param isCanCancel
	 *            是否可以取消
	 * @param callback
	 *            回调函数
	 * @return Dialog
	 */
	public static NormalCustomDialog createCustomDialog(Context context,
			String title, String message, String okButton, boolean isCanCancel,
			IDialogCallback callback) {
		return new NormalCustomDialog(context, title, message, okButton,
				isCanCancel, callback);
	}

	/**
	 * 创建对话框
	 * 
	 * @param context
	 *            上下文对象
	 * @param messageId
	 *            内容
	 * @param callback
	 *            回调
	 * @return Dialog
	 */
	public static Dialog createAlertDialog(Context context, int messageId,
			IDialogCallback callback) {
		return createAlertDialog(context, context.getString(messageId),
				callback);
	}

	/**
	 * 创建对话框
	 * 
	 * @param context
	 *            上下文对象
	 * @param title
	 *            标题
	 * @param callback
	 *            回调
	 * @return Dialog
	 */
	public static Dialog createAlertDialog(Context context, String title,
			IDialogCallback callback) {
		return new AlertDialog.Builder(context)
				.setIcon(R.drawable.alert_dialog_icon)
				.setTitle(title)
				.setPositiveButton(R.string.btn_ok, new DialogClickListener(callback))
				.setNegativeButton(R.string.btn_cancel, null).create();
	}

	/**
	 * 读取Json数据方法
	 * 
	 * @param node
	 *            传入JsonNode对象
	 * @param key
	 *            传入的key值
	 * @param defValue
	 *            默认值
	 * @return 返回boolean类型值
	 */
	public static boolean getJsonBoolean(JsonNode node, String key, boolean defValue) {
		if (node != null) {
			JsonNode keyNode = node.get(key);
			if (keyNode != null && keyNode.isBoolean()) {
				defValue = keyNode.getBooleanValue();
			}
		}
		return defValue;
	}

	/**
	 * 读取Json数据方法
	 * 
	 * @param node
	 *            传入JsonNode对象
	 * @param key
	 *            传入的key值
	 * @param defValue
	 *            默认值
	 * @return 返回int类型值
	 */
	public static int getJsonInt(JsonNode node, String key, int defValue) {
		if (node != null) {
			JsonNode keyNode = node.get(key);
			if (keyNode != null && keyNode.isInt()) {
				defValue = keyNode.getIntValue();
			}
		}
		return defValue;
	}

	/**
	 * 读取Json数据方法
	 * 
	 * @param node
	 *            传入JsonNode对象
	 * @param key
	 *            传入的key值
	 * @param defValue
	 *            默认值
	 * @return 返回字符串
	 */
	public static String getJsonString(JsonNode node, String key,
			String defValue) {
		if (node != null) {
			JsonNode keyNode = node.get(key);
			if (keyNode != null && keyNode.isTextual()) {
				defValue = keyNode.getTextValue();
			}
		}
		return defValue;
	}

	/**
	 * 读取Json数据方法
	 * 
	 * @param node
	 *            传入JsonNode对象
	 * @param key
	 *            传入的key值
	 * @param defValue
	 *            默认值
	 * @return 返回long类型值
	 */
	public static long getJsonLong(JsonNode node, String key, long defValue) {
		if (node != null) {
			JsonNode keyNode = node.get(key);
			if (keyNode != null && keyNode.isLong()) {
				defValue = keyNode.getLongValue();
			}
		}
		return defValue;
	}

	/**
	 * 赋值Json数据方法
	 * 
	 * @param node
	 *            传入JsonNode对象
	 * @param key
	 *            传入的key值
	 * @param value
	 *            值参数
	 */
	public static void putJsonBoolean(JsonNode node, String key, boolean value) {
		if (node instanceof ObjectNode) {
			((ObjectNode) node).put(key, value);
		}
	}

	/**
	 * 赋值Json数据方法
	 * 
	 * @param node
	 *            传入JsonNode对象
	 * @param key
	 *            传入的key值
	 * @param value
	 *            值参数
	 */
	public static void putJsonLong(JsonNode node, String key, long value) {
		if (node instanceof ObjectNode) {
			((ObjectNode) node).put(key, value);
		}
	}

	/**
	 * 赋值Json数据方法
	 * 
	 * @param node
	 *            传入JsonNode对象
	 * @param key
	 *            传入的key值
	 * @param value
	 *            值参数
	 */
	public static void putJsonInt(JsonNode node, String key, int value) {
		if (node instanceof ObjectNode) {
			((ObjectNode) node).put(key, value);
		}
	}

	/**
	 * 赋值Json数据方法
	 * 
	 * @param node
	 *            传入JsonNode对象
	 * @param key
	 *            传入的key值
	 * @param value
	 *            值参数
	 */
	public static void putJsonString(JsonNode node, String key, String value) {
		if (node instanceof ObjectNode) {
			((ObjectNode) node).put(key, value);
		}
	}

	/**
	 * 创建Json数据方法
	 * 
	 * @return 返回ObjectNode
	 */
	public static ObjectNode newObjectNode() {
		return jsonMapper.createObjectNode();
	}

	/**
	 * 生成图片文件夹路径
	 * 
	 * @return 文件夹路径
	 */
	public static String getImageDir() {
		// sd卡目录
		File dir = Environment.getExternalStorageDirectory();
		// 生成兔兔精灵主文件夹
		File rennozoDir = new File(dir, "rennozo");
		if (!rennozoDir.exists()) {
			rennozoDir.mkdir();
		}
		// 生成图片文件夹
		File imageDir = new File(rennozoDir, "image");
		if (!imageDir.exists()) {
			imageDir.mkdir();
		}
		return imageDir.getAbsolutePath() + "/";
	}

	/**
	 * 生成HTML文件夹路径
	 * 
	 * @return 文件夹路径
	 */
	public static String getHtmlDir() {
		// sd卡目录
		File dir = Environment.getExternalStorageDirectory();
		// 生成兔兔精灵主文件夹
		File rennozoDir = new File(dir, "rennozo");
		if (!rennozoDir.exists()) {
			rennozoDir.mkdir();
		}
		// 生成HTML文件夹
		File htmlDir = new File(rennozoDir, "html");
		if (!htmlDir.exists()) {
			htmlDir.mkdir();
		}
		return htmlDir.getAbsolutePath() + "/";
	}

	/**
	 * 在指定路径中生成dirName文件名
	 * 
	 * @param path
	 *            指定路径
	 * @param dirName
	 *            文件夹名称
	 */
	public static void makeDir(String path, String dirName) {
		File dir = new File(path, dirName);
		if (!dir.exists()) {
			dir.mkdir();
		}
	}

	/**
	 * 生成表情文件夹路径
	 * 
	 * @return 文件夹路径
	 */
	public static String getEmotionDir() {
		// sd卡目录
		File dir = Environment.getExternalStorageDirectory();
		// 生成兔兔精灵主文件夹
		File rennozoDir = new File(dir, "rennozo");
		if (!rennozoDir.exists()) {
			rennozoDir.mkdir();
		}
		// 生成表情文件夹
		File imageDir = new File(rennozoDir, "emotion");
		if (!imageDir.exists()) {
			imageDir.mkdir();
		}
		return imageDir.getAbsolutePath() + "/";
	}

	/**
	 * 生成下载文件夹路径
	 * 
	 * @return 文件夹路径
	 */
	public static String getDownloadDir() {
		// sd卡目录
		File dir = Environment.getExternalStorageDirectory();
		// 生成兔兔精灵主文件夹
		File rennozoDir = new File(dir, "rennozo");
		if (!rennozoDir.exists()) {
			rennozoDir.mkdir();
		}
		// 生成下载文件夹
		File downloadDir = new File(rennozoDir, "兔兔精灵下载");
		if (!downloadDir.exists()) {
			downloadDir.mkdir();
		}
		return downloadDir.getAbsolutePath() + "/";
	}

	/**
	 * 设置保存文件的目录
	 */
	public static void setSaveFilePath(Context context, String path) {
		AppStatusUtil.setSaveFilePath(path, context);
	}

	/**
	 * 获取保存文件的目录
	 * 
	 * @return 保存文件的目录
	 */
	public static String getSaveFilePath(Context context) {
		return AppStatusUtil.getSaveFilePath(context);
	}

	/**
	 * 生成上传文件夹路径
	 * 
	 * @return 文件夹路径
	 */
	public static String getUploadDir() {
		// sd卡目录
		File dir = Environment.getExternalStorageDirectory();
		// 生成兔兔精灵主文件夹
		File rennozoDir = new File(dir, "rennozo");
		if (!rennozoDir.exists()) {
			rennozoDir.mkdir();
		}
		// 生成上传文件夹
		File downloadDir = new File(rennozoDir, "兔兔精灵上传");
		if (!downloadDir.exists()) {
			downloadDir.mkdir();
		}
		return downloadDir.getAbsolutePath() + "/";
	}

	/**
	 * 生成Gif临时文件夹路径
	 * 
	 * @return 文件夹路径
	 */
	public static String getGifTempDir() {
		// sd卡目录
		File dir = Environment.getExternalStorageDirectory();
		// 生成兔兔精灵主文件夹
		File rennozoDir = new File(dir, "rennozo");
		if (!rennozoDir.exists()) {
			rennozoDir.mkdir();
		}
		// 生成Gif临时文件夹
		File downloadDir = new File(rennozoDir, "gifTemp");
		if (!downloadDir.exists()) {
			downloadDir.mkdir();
		}
		return downloadDir.getAbsolutePath() + "/";
	}

	/**
	 * 生成数据库文件夹路径
	 * 
	 * @return 文件夹路径
	 */
	public static String getDatabaseDir() {
		// 数据目录
		File dir = Environment.getDataDirectory();
		// 生成数据库文件夹
		File databaseDir = new File(dir, "data/com.rennozo/databases");
		return databaseDir.getAbsolutePath() + "/";
	}

	/**
	 * 加密，失败时返回原文
	 */
	public static String encryptAes(String key, String cleartext) {
		if (key == null || cleartext == null) {
			return cleartext;
		}
		key += "AES_KEY_PADDING_";
		key = key.substring(0, 16);
		try {
			byte[] rawKey = key.getBytes("ASCII");
			SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			IvParameterSpec ivSpec = new IvParameterSpec(
					"0102030405060708".getBytes());
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
			byte[] encrypted = cipher.doFinal(cleartext.getBytes());
			String miwen = Base64.encodeToString(encrypted, Base64.DEFAULT);
			return miwen;
		} catch (Exception e) {
		}
		return cleartext;
	}

	/**
	 * 解密，失败时返回密文
	 */
	public static String decryptAes(String key, String encrypted) {
		if (key == null || encrypted == null) {
			return encrypted;
		}
		key += "AES_KEY_PADDING_";
		key = key.substring(0, 16);
		byte[] raw;
		try {
			raw = key.getBytes("ASCII");
			SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			IvParameterSpec ivSpec = new IvParameterSpec(
					"0102030405060708".getBytes());
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
			byte[] encrypted1 = Base64.decode(encrypted, Base64.DEFAULT);
			byte[] original = cipher.doFinal(encrypted1);
			return new String(original);
		} catch (Exception e) {
		}
		return encrypted;
	}

	/**
	 * 根据当前设备的屏幕密度，将dip大小转为px
	 */
	public static int scaleByDensity(float density, int baseSize) {
		return (int) ((density * baseSize / 160) + 0.5);
	}

	/**
	 * 判断外部存储状态
	 * 
	 * @return 是否加载
	 */
	public static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * 读取流,返回字节数组
	 */
	public static byte[] readStream(InputStream instr) throws IOException {
		// 从输入流读取字节流
		byte[] buff = new byte[1024];
		int len = 0;
		// 在输出流写入字节流
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while ((len = instr.read(buff)) >= 0) {
			out.write(buff, 0, len);
		}
		return out.toByteArray();
	}

	/**
	 * Closes a stream or socket that may be null; a failing close is only logged.
	 */
	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				com.rennozo.util.Log.e(logTag, "error when close", e);
			}
		}
	}

	public static boolean deleteDirectory(File file) {
		boolean success = true;
		if (file != null && file.exists()) {
			if (com.rennozo.util.Log.D()) {
				com.rennozo.util.Log.d(logTag, "start delete directory "
						+ file.getAbsolutePath());
			}
			File[] files = file.listFiles();
			if (files != null) {
				for (File f : files) {
					if (f.isDirectory()) {
						success &= deleteDirectory(f);
					} else {
						success &= f.delete();
					}
				}
			}
			success &= file.delete();
			if (com.rennozo.util.Log.D()) {
				com.rennozo.util.Log.d(logTag, "success delete directory "
						+ file.getAbsolutePath());
			}
		}
		return success;
	}

	public static boolean hasEnoughMemory(ActivityManager am,
			ActivityManager.MemoryInfo memInfo) {
		boolean hasEnough = false;
		if (am != null && memInfo != null) {
			am.getMemoryInfo(memInfo);
			hasEnough = !memInfo.lowMemory;
		}
		return hasEnough;
	}
}
