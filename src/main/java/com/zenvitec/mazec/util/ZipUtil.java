/*
 * Packs a map of archive paths and files into a zip, and extracts a zip into a fresh working
 * directory. zip consumes its sorted map as a work queue, expanding directories into their
 * children. unzip writes each entry under the directory it creates and deletes that directory if
 * anything fails.
 */
package com.zenvitec.mazec.util;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.SortedMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

	// バッファサイズ
	static final int BUFF_SIZE = 4096;

	// --------------------------------------------------------------------
	// 共通ユーティリティ
	// --------------------------------------------------------------------
	/************
	 * Zip操作
	 ***********/

	/**
	 * Zipファイル作成.
	 *
	 * @param src
	 *            ZIP対象のファイルが格納された SortedMap. このMapは内部で破壊される。
	 * @param dst
	 *            格納先ファイル
	 * @throws IOException
	 */
	public static void zip(Context context, SortedMap<String, File> src, File dst) throws IOException {

		// バッファの取得
		byte[] buff = new byte[BUFF_SIZE];

		// ZipOutputStreamクラス
		ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(dst)));

		// The map is a work queue taken in key order, and it is empty when zip returns normally.
		try {

			// SortedMapのクリアまで繰り返し
			while (!src.isEmpty()) {

				// 最初のKeyを取得
				String path = src.firstKey();

				// 対応するファイルを取り出す
				File file = src.remove(path);

				// ファイルが存在しない場合は飛ばす
				if (!file.exists()) {
					continue;
				}

				// ファイルの場合とディレクトリの場合
				if (file.isDirectory()) {

					// A directory gets no entry of its own; its children are queued as path/child,
					// so an empty directory adds nothing to the archive.
					for (File child : file.listFiles()) {

						// 途中パスの作成し、putする
						src.put(String.format("%s/%s", path, child.getName()), child);
					}

					continue;
				}

				// エントリーの名前指定
				ZipEntry entry = new ZipEntry(path);
				// Entry names are the map keys as given, so key docs with child a.txt becomes the
				// entry docs/a.txt.
				zos.putNextEntry(entry);

				InputStream is = new BufferedInputStream(new FileInputStream(file));

				try {

					// 読み書き
					int size = 0;
					while ((size = is.read(buff)) > 0) {
						zos.write(buff, 0, size);
					}

				} finally {

					is.close();
				}

				zos.closeEntry();
			}

		} finally {

			zos.close();
		}

		return;
	}

	/**
	 * Zipファイルでは解凍用のディレクトリを作成.
	 * 必ずディレクトリを返す.
	 * @throws IOException
	 */
	public static File unzip(Context context, File zipFile) throws IOException {
		File dst = FileUtil.createWorkingDirectory(context);
		boolean success = false;
		ZipFile zip = null;
		try {
			zip = new ZipFile(zipFile);
			Enumeration<?> enu = zip.entries();
			String dstPath = dst.getCanonicalPath();
			while (enu.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) enu.nextElement();
				File file = new File(dst, entry.getName());
				// セキュリティチェック... Zip Path Traversalのセキュリティ攻撃対応
				String filePath = file.getCanonicalPath();
				// Each entry's canonical path must be dst itself or lie under it. An entry such as
				// ../x resolves outside and throws, and because success is still false, the
				// finally deletes dst.
				if(!filePath.equals(dstPath) && !filePath.startsWith(dstPath + File.separator))
					throw new RuntimeException(String.format("INVALID ZIP FILE '%s'", zipFile.getName()));
				// ディレクトリの場合
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// ファイルの場合にはstreamよみ
				BufferedInputStream bis = new BufferedInputStream(zip.getInputStream(entry));
				try {
					// 格納ディレクトリの作成
					File parent = file.getParentFile();
					if (!parent.exists()) {
						parent.mkdirs();
					}
					// 出力のストリーム作成
					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
					try {
						byte[] buff = new byte[BUFF_SIZE];
						int size;
						// read returns -1 at the end of the entry; a zero-length read is skipped
						// rather than ending the loop.
						while ((size = bis.read(buff)) >= 0) {
							if (size > 0) {
								bos.write(buff, 0, size);
							}
						}
					} finally {
						bos.close();
					}
				} finally {
					bis.close();
				}
			}
			success = true;
		}
		finally {
			if (zip != null)
				zip.close();
			// success is set only after every entry is written, so any exception removes the
			// partly filled directory, while a normal return hands it to the caller.
			if(!success)
				FileUtil.delete(dst);
		}
		return dst;
	}
}
