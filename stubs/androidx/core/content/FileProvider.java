/*
 * Stand-in for AndroidX FileProvider: only the members this app calls. It shares files under the
 * roots named in the provider's "android.support.FILE_PROVIDER_PATHS" meta-data (files-path,
 * cache-path, external-files-path, external-cache-path) as content://<authority>/<root name>/<path
 * inside the root>; a file outside every root is refused with IllegalArgumentException. As a
 * provider it opens those files and reports their display name, size and a type from the extension.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * Unlike AndroidX, it skips the attach-time checks that the provider is unexported and grants URI
 * permissions, and it reads only four root tags, so root-path, external-path and
 * external-media-path entries are ignored.
 */
public class FileProvider extends ContentProvider {
	private static final String META_DATA = "android.support.FILE_PROVIDER_PATHS";

	public static Uri getUriForFile(Context context, String authority, File file) {
		String path;
		try {
			path = file.getCanonicalPath();
		} catch (IOException e) {
			throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
		}
		// The deepest root holding the file names it.
		Map.Entry<String, File> best = null;
		for (Map.Entry<String, File> root : roots(context, authority).entrySet()) {
			String rootPath = root.getValue().getPath();
			if ((path.equals(rootPath) || path.startsWith(rootPath + "/"))
					&& (best == null || rootPath.length() > best.getValue().getPath().length()))
				best = root;
		}
		if (best == null)
			throw new IllegalArgumentException("Failed to find configured root that contains " + path);
		String rest = path.substring(best.getValue().getPath().length());
		if (rest.startsWith("/"))
			rest = rest.substring(1);
		return new Uri.Builder().scheme("content").authority(authority)
				.encodedPath("/" + Uri.encode(best.getKey()) + "/" + Uri.encode(rest, "/")).build();
	}

	/**
	 * Reads the root names and folders from the provider's paths XML, in the order given.
	 */
	static Map<String, File> roots(Context context, String authority) {
		PackageManager pm = context.getPackageManager();
		ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
		if (info == null)
			throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
		// The map is rebuilt from the XML on each call, while AndroidX caches the parsed roots per
		// authority.
		LinkedHashMap<String, File> roots = new LinkedHashMap<>();
		try (XmlResourceParser xml = info.loadXmlMetaData(pm, META_DATA)) {
			if (xml == null)
				throw new IllegalArgumentException("Missing " + META_DATA + " meta-data");
			int type;
			while ((type = xml.next()) != XmlPullParser.END_DOCUMENT) {
				if (type != XmlPullParser.START_TAG)
					continue;
				String tag = xml.getName();
				String name = xml.getAttributeValue(null, "name");
				String sub = xml.getAttributeValue(null, "path");
				File base = null;
				if ("files-path".equals(tag))
					base = context.getFilesDir();
				else if ("cache-path".equals(tag))
					base = context.getCacheDir();
				else if ("external-files-path".equals(tag))
					base = context.getExternalFilesDir(null);
				else if ("external-cache-path".equals(tag))
					base = context.getExternalCacheDir();
				if (base != null && name != null)
					roots.put(name, new File(base, sub != null ? sub : ".").getCanonicalFile());
			}
		} catch (IOException | org.xmlpull.v1.XmlPullParserException e) {
			throw new IllegalArgumentException("Failed to parse " + META_DATA + " meta-data", e);
		}
		return roots;
	}

	/**
	 * Maps a content URI back to its file; a path that leaves its root is refused.
	 */
	private File fileForUri(Uri uri) throws FileNotFoundException {
		List<String> segments = uri.getPathSegments();
		File root = segments.isEmpty() ? null : roots(getContext(), uri.getAuthority()).get(segments.get(0));
		// An unknown root gives FileNotFoundException here, where AndroidX throws
		// IllegalArgumentException, so query returns null and delete returns 0 instead of
		// throwing.
		if (root == null)
			throw new FileNotFoundException("Unable to find configured root for " + uri);
		File file = new File(root, String.join("/", segments.subList(1, segments.size())));
		try {
			file = file.getCanonicalFile();
		} catch (IOException e) {
			// AndroidX throws IllegalArgumentException for this case as well.
			throw new FileNotFoundException("Failed to resolve canonical path for " + file);
		}
		String rootPath = root.getPath();
		if (!file.getPath().equals(rootPath) && !file.getPath().startsWith(rootPath + "/"))
			throw new SecurityException("Resolved path jumped beyond configured root");
		return file;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(fileForUri(uri), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File file;
		try {
			file = fileForUri(uri);
		} catch (FileNotFoundException e) {
			return null;
		}
		if (projection == null)
			projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
		String[] columns = new String[projection.length];
		Object[] values = new Object[projection.length];
		int n = 0;
		for (String column : projection) {
			if (OpenableColumns.DISPLAY_NAME.equals(column)) {
				columns[n] = column;
				values[n++] = file.getName();
			} else if (OpenableColumns.SIZE.equals(column)) {
				columns[n] = column;
				values[n++] = file.length();
			}
		}
		String[] usedColumns = new String[n];
		Object[] usedValues = new Object[n];
		System.arraycopy(columns, 0, usedColumns, 0, n);
		System.arraycopy(values, 0, usedValues, 0, n);
		MatrixCursor cursor = new MatrixCursor(usedColumns, 1);
		cursor.addRow(usedValues);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		String name = uri.getLastPathSegment();
		int dot = name != null ? name.lastIndexOf('.') : -1;
		if (dot >= 0) {
			String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
			if (mime != null)
				return mime;
		}
		return "application/octet-stream";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("No external inserts");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("No external updates");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		try {
			return fileForUri(uri).delete() ? 1 : 0;
		} catch (FileNotFoundException e) {
			return 0;
		}
	}
}
