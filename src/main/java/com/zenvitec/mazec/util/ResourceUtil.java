/*
 * Copies bundled assets into the file system and reads plist-style XML resources into nested maps.
 * copyAssetDirectory walks an asset tree and hands each leaf to copyAssestsResource, which writes
 * it only when the target is absent. loadMapXML finds the first dict element, then loadDict and
 * loadList recurse through key and value elements, swallowing parse errors and returning what was
 * gathered so far.
 */
package com.zenvitec.mazec.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/*
	リソース関係のユーティリティ
*/
public class ResourceUtil {

	private static final String TAG_KEY    = "key";
	private static final String TAG_STRING = "string";
	private static final String TAG_REAL   = "real";
	private static final String TAG_ARRAY  = "array";
	private static final String TAG_DICT   = "dict";

	/*
		Assets内にあるリソース名一覧を返却
	*/
	public static List<String> listAssertsResources(Context ctx, String path) throws IOException{
		// Arrays.asList wraps the array in a fixed-size list, so add or remove on the result
		// fails.
		String[] resources = ctx.getResources().getAssets().list(path);
		return Arrays.asList(resources);
	}

	/*
		Assets内からリソースを取得して、指定パス先に保存します.
	*/
	public static void copyAssestsResource(Context ctx, String srcPath, String name, File root){

		// An existing output file is never overwritten, so an older copy stays until it is
		// deleted.
		if (!root.exists()) {
			root.mkdirs();
		}

		File outputFile = new File(root, name);

		if (outputFile.exists()) {
			return ;
		}

		try {
			Resources resource = ctx.getResources();
			AssetManager assetManager = resource.getAssets();

			// srcPath is joined to name with no separator, so callers pass it with a trailing one.
			InputStream is = assetManager.open(srcPath + name);
			FileOutputStream fos;
			// If the output cannot be opened, the asset stream is closed before the exception
			// reaches the outer handler.
			try {
				fos = new FileOutputStream(outputFile);
			} catch (IOException e) {
				is.close();
				throw e;
			}

			BufferedInputStream bis = new BufferedInputStream(is);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			int len = 0;
			try {
				byte buf[] = new byte[1024];
				while((len = bis.read(buf)) != -1) {
					bos.write(buf, 0, len);
				}
			} finally {
				bis.close();
				bos.close();
			}
		} catch (IOException e) {
			// Failures are only printed. The caller gets no exception or return value. A partly
			// written file is removed, so the next call copies it again.
			e.printStackTrace();
			outputFile.delete();
		}
	}

	/*
		Asset内のディレクトリを再帰的にコピーします.
	 */
	public static void copyAssetDirectory(Context ctx, String absoluteAssetPath, String outDirPath) throws IOException{

		Resources resource = ctx.getResources();
		AssetManager assetManager = resource.getAssets();

		for (String filePath : assetManager.list(absoluteAssetPath)) {

			String fAbsoluteAssetPath = absoluteAssetPath + File.separator + filePath;
			String[] files = assetManager.list(fAbsoluteAssetPath);

			// A path whose listing is empty is copied as a file, and anything else is recursed
			// into. Called with fonts and out, fonts/a.ttf lands at out/a.ttf and fonts/sub/b.ttf
			// at out/sub/b.ttf.
			if (files.length == 0) {
				String outFilePath = absoluteAssetPath + File.separator;
				String outFileName = filePath;
				File file = new File(outDirPath + File.separator + outFileName);
				if (!file.exists()) {
					ResourceUtil.copyAssestsResource(ctx, outFilePath, outFileName, new File(outDirPath));
				}

			} else {
				String outDictPath = outDirPath + File.separator + filePath ;
				copyAssetDirectory(ctx, fAbsoluteAssetPath, outDictPath);
			}
		}
	}

	/*
		Resources内のPropertyList(xml形式のみ)を読み込み、Map形式に変換して返却します.
	 */
	public static HashMap<String, ?> loadMapXML(String name){

		Context ctx =  MazecIms.getInstance();
		int resourceXMLId = RHelper.getResource("xml." + name);

		Resources resources = ctx.getResources();
		XmlResourceParser parser = resources.getXml(resourceXMLId);
		try {

			// Events before the first dict start tag are skipped, and the parser steps past that
			// tag so loadDict starts inside it. The finally closes the parser even on the early
			// return. A parse error or a resource without a dict yields an empty map.
			int type = parser.getEventType();
			while (type != XmlPullParser.END_DOCUMENT) {
				if (type == XmlPullParser.START_TAG &&
					TAG_DICT.equals(parser.getName())) {
					parser.next();
					return loadDict(parser);
				}

				type = parser.next();
			}
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		} finally {
			parser.close();
		}

		return new HashMap<String, Object>();
	}


	private static HashMap<String, ?> loadDict(XmlResourceParser parser){

		// Keys and values alternate as in a property list. A key element sets the pending key, and
		// the next string, real, array or dict uses it and clears it, so a value with no key
		// before it is dropped.
		HashMap<String, Object> pack = new HashMap<String, Object>();
		String key = null;
		String value;
		String type;

		try {

			int tag = parser.getEventType();
			String name = null;
			while (tag != XmlPullParser.END_DOCUMENT) {
				switch (tag) {
				case XmlPullParser.START_TAG:
					type = parser.getName();
					if(TAG_KEY.equals(type)){
						key = parser.nextText();
					}else if(TAG_STRING.equals(type)){
						value = parser.nextText();
						if (key != null && value != null) {
							key = (key.length() != 0) ? key : " "; 		// 空文字は空白に置き換える
							value = (value.length() != 0) ? value : " "; 	// 空文字は空白に置き換える
							pack.put(key, value);
						}
						key = null;
					}else if(TAG_REAL.equals(type)){
						value = parser.nextText();
						if(key != null && value != null){
							pack.put(key, Float.parseFloat(value));
						}
						key = null;
					}else if(TAG_ARRAY.equals(type)){
						// For array and dict the parser steps past the start tag before recursing;
						// the callee returns on the matching end tag, and the next() at the loop's
						// bottom moves past it.
						parser.next();
						ArrayList<String> array = loadList(parser);
						if(key != null && array != null){
							pack.put(key, array);
						}
						key = null;
					}else if(TAG_DICT.equals(type)){
						parser.next();
						HashMap<String, ?> dic = loadDict(parser);
						if (key != null && dic != null) {
							pack.put(key, dic);
						}
						key = null;
					}
					break;
				case XmlPullParser.END_TAG:
					name = parser.getName();
					// Nested dicts are consumed by the recursive call, so the first dict end tag
					// seen here closes this dictionary.
					if(TAG_DICT.equals(name)){
						return pack;
					}

					break;
				}
				tag = parser.next();
			}
		} catch (XmlPullParserException e) {
		} catch (IOException e) {}

		return pack;
	}

	private static ArrayList<String> loadList(XmlResourceParser parser){

		ArrayList<String> array = new ArrayList<String>();
		try {
			int tag = parser.getEventType();
			while (tag != XmlPullParser.END_DOCUMENT) {
				switch (tag) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					// Only string children are kept, and other elements inside an array are
					// skipped. nextText leaves the parser on the string's end tag, which the
					// loop's next() passes over.
					if(TAG_STRING.equals(name)){
						name = parser.nextText();
						if(name != null){
							array.add(name);
						}
					}
					break;
				case XmlPullParser.END_TAG:
					name = parser.getName();
					if(TAG_ARRAY.equals(name)){
						return array;
					}
					break;
				}
				tag = parser.next();
			}
		} catch (XmlPullParserException e) {
		} catch (IOException e) {}

		return array;
	}
}
