/*
 * Tests the app's "$$app" JavaScript bridge on the main activity: the save, folder and open
 * panels, link handling, system document pickers, exports and the path helpers. A typical test
 * calls a bridge method and takes the activity it started for result. It builds the panel from
 * that intent, acts on its views, and hands the panel's result back to the main activity. It then
 * compares the messages the bridge queued, whose fields are separated by form feeds. Test files
 * are written under the external files directory, and a panel's listing reads as its path text
 * followed by its item labels.
 */
package quattro.Activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.LocaleList;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import app.bridge.AppModule;
import app.bridge.Worker;
import quattro.app.BossAppMainActivity;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
	BossAppMainActivity a;
	AppModule app;
	File root;
	String rp;

	@Before
	public void setUp() {
		// setup() takes the activity through create, start and resume, so the bridge object is
		// already registered on the main WebView when it is fetched below.
		a = Robolectric.buildActivity(BossAppMainActivity.class).setup().get();
		app = (AppModule) shadowOf(a.mainWebView).getJavascriptInterface("$$app");
		root = a.getExternalFilesDir(null);
		rp = root.getAbsolutePath();
		// Startup work is run and its queued messages drained here, so each test compares only the
		// replies its own calls produce.
		idle();
		next();
	}

	/**
	 * Bridge calls post their work to the main looper, so their results and started activities
	 * appear only after this runs the queued tasks.
	 */
	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	/**
	 * app.next() hands out one queued message per call, and the loop stops at the first empty
	 * string. Each message gets a trailing newline, so a single reply "app\fsave\f" comes back as
	 * "app\fsave\f\n".
	 */
	String next() {
		StringBuilder b = new StringBuilder();
		for (String m; !(m = app.next()).isEmpty();)
			b.append(m).append('\n');
		return b.toString();
	}

	IntentForResult started(int code) {
		idle();
		// If nothing was started, the shadow yields null and the next line fails with an exception
		// instead of an assertion message.
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(code, r.requestCode);
		return r;
	}

	<T extends Activity> T open(Class<T> c, IntentForResult r) {
		// Checks that the intent names the expected panel class before building that panel with
		// the same intent, as the system would.
		assertEquals(c.getName(), r.intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, r.intent).setup().get();
	}

	String back(IntentForResult r, Activity p) {
		// The panel must already have finished itself, or its result code and intent would not yet
		// be final.
		assertTrue(p.isFinishing());
		return back(r, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
	}

	String back(IntentForResult r, int code, Intent data) {
		// Delivers the result to the main activity as onActivityResult for the request r was
		// started with, then drains the replies that result produced.
		shadowOf(a).receiveResult(r.intent, code, data);
		return next();
	}

	static String list(Activity p) {
		// The path text comes first, so for a root holding a.mid, x.MID and folder b the string is
		// "/ a.mid x.MID b/".
		String s = text(p, R.id.pathTextView);
		ListAdapter l = ((ListView) p.findViewById(R.id.fileListView)).getAdapter();
		for (int i = 0; i < l.getCount(); i++)
			s += " " + l.getItem(i);
		return s;
	}

	static String text(Activity p, int id) { return ((TextView) p.findViewById(id)).getText().toString(); }

	static void tap(Activity p, String name) {
		// The list string is split on spaces and its first token is the path, hence the minus one.
		// "b/" at index 3 of "/ a.mid x.MID b/" gives item 2. A name containing a space cannot be
		// tapped this way.
		int i = Arrays.asList(list(p).split(" ")).indexOf(name) - 1;
		((ListView) p.findViewById(R.id.fileListView)).performItemClick(null, i, i);
	}

	static void click(Activity p, int id) { p.findViewById(id).performClick(); }

	static String read(File f) throws Exception { return Files.readString(f.toPath()); }

	void touch(String... names) throws Exception {
		for (String n : names)
			mk(root, n, "");
	}

	static File mk(File dir, String name, String text) throws Exception {
		File f = new File(dir, name);
		// Creating the parents first lets names like "b/c/.keep" make nested folders in one call.
		// Existing files are overwritten.
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
		return f;
	}

	@Test
	public void savePanel() throws Exception {
		// The listing below shows that the "mid" filter matches x.MID regardless of case and hides
		// y.txt, and that files come before folders. The .keep file only serves to create b/c.
		touch("x.MID", "y.txt", "a.mid", "b/c/.keep");
		// No name and no folder: the panel opens at the external files root under request code 2.
		app.saveFile(null, "mid", null);
		String top = "/ a.mid x.MID b/";
		IntentForResult r = started(2);
		SavePanelActivity p = open(SavePanelActivity.class, r);
		assertEquals("Save", text(p, R.id.btnConfirm));
		assertEquals(top, list(p));
		// At the root there is nothing to go up to, so the up button is hidden.
		assertEquals(View.INVISIBLE, p.findViewById(R.id.upButton).getVisibility());
		// Back at the root is consumed and leaves the panel open. Back inside a folder goes up one
		// level instead, as the second Back below shows.
		assertTrue(p.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		assertFalse(p.isFinishing());
		assertEquals(top, list(p));
		tap(p, "b/");
		assertEquals("/b/ c/", list(p));
		assertEquals(View.VISIBLE, p.findViewById(R.id.upButton).getVisibility());
		click(p, R.id.upButton);
		assertEquals(top, list(p));
		tap(p, "b/");
		p.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(top, list(p));
		tap(p, "b/");
		click(p, R.id.btnNewFolder);
		// A second New Folder in the same place gets the " 2" suffix, and each one is created on
		// disk at once, not when the panel confirms.
		click(p, R.id.btnNewFolder);
		assertEquals("/b/ New Folder/ New Folder 2/ c/", list(p));
		assertTrue(new File(root, "b/New Folder 2").isDirectory());
		click(p, R.id.btnConfirm);
		// Confirming without a typed name returns "Untitled" in the current folder, with no
		// extension added.
		assertEquals("app\fsave\f" + rp + "/b/Untitled\n", back(r, p));

		// A starting folder opens the panel there. The empty b/c lists only its path.
		app.saveFile("Song.mid", "mid", rp + "/b/c");
		r = started(2);
		p = open(SavePanelActivity.class, r);
		assertEquals("/b/c/", list(p));
		click(p, R.id.btnCancel);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(p).getResultCode());
		// Cancel still produces a reply, with an empty path.
		assertEquals("app\fsave\f\n", back(r, p));
	}

	@Test
	public void folderChooser() throws Exception {
		touch("d/e/f.txt");
		app.chooseFolder(rp + "/d/e");
		// Folder choosing uses request code 3 and the same panel, switched by the chooseFolder
		// extra.
		IntentForResult r = started(3);
		assertTrue(r.intent.getBooleanExtra("chooseFolder", false));
		SavePanelActivity p = open(SavePanelActivity.class, r);
		assertEquals("Select", text(p, R.id.btnConfirm));
		// In folder mode the files inside are listed too.
		assertEquals("/d/e/ f.txt", list(p));
		click(p, R.id.upButton);
		click(p, R.id.btnConfirm);
		assertEquals("app\ffolder\f" + rp + "/d\n", back(r, p));

		// A starting folder outside the external files directory is not honoured, and the panel
		// opens at the root.
		app.chooseFolder(a.getFilesDir().getAbsolutePath());
		r = started(3);
		p = open(SavePanelActivity.class, r);
		assertEquals("/ d/", list(p));
		click(p, R.id.btnCancel);
		assertEquals("app\ffolder\f\n", back(r, p));
	}

	@Test
	public void openPanel() throws Exception {
		touch("a.mid", "n.txt", "s.WAV", "d/e.mid");
		// Duplicate extensions in the filter are harmless. s.WAV matches "wav" regardless of case,
		// and n.txt is hidden.
		app.openFile("[\"mid\",\"wav\",\"mid\"]", null);
		// The open panel answers under request code 9.
		IntentForResult r = started(9);
		String top = "/ a.mid s.WAV d/";
		OpenPanelActivity p = open(OpenPanelActivity.class, r);
		assertEquals(top, list(p));
		assertTrue(p.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		assertFalse(p.isFinishing());
		tap(p, "d/");
		assertEquals("/d/ e.mid", list(p));
		click(p, R.id.upButton);
		assertEquals(top, list(p));
		tap(p, "d/");
		p.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(top, list(p));
		tap(p, "d/");
		// Tapping a file finishes the panel at once with that file's full path, with no confirm
		// step.
		tap(p, "e.mid");
		assertEquals("app\fopen\f" + rp + "/d/e.mid\n", back(r, p));

		app.openFile(null, rp + "/d");
		r = started(9);
		p = open(OpenPanelActivity.class, r);
		assertEquals("/d/ e.mid", list(p));
		click(p, R.id.btnCancel);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(p).getResultCode());
		assertEquals("app\fopen\f\n", back(r, p));
	}

	Intent link(String url) {
		// Opened links start activities from the application rather than for result, so they are
		// read from the application shadow, which yields null if none was started.
		app.openLink(url);
		idle();
		return shadowOf(a.getApplication()).getNextStartedActivity();
	}

	static void view(Intent i, String data) {
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(data, i.getDataString());
	}

	@Test
	public void links() throws Exception {
		Intent i = link("https://example.com/x");
		view(i, "https://example.com/x");
		// An https link carries Custom Tabs extras and an Accept-Language header taken from the
		// first adjusted-default locale.
		assertTrue(i.getExtras().containsKey("android.support.customtabs.extra.SESSION"));
		assertTrue(i.getBooleanExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", false));
		assertEquals(LocaleList.getAdjustedDefault().get(0).toLanguageTag(),
				i.getBundleExtra("com.android.browser.headers").getString("Accept-Language"));

		File f = mk(root, "t.txt", "hi");
		// A file under the external files directory is handed out as a content URI through the
		// app's provider, with read permission granted and its type taken from the extension.
		i = link("file://" + f.getAbsolutePath());
		view(i, "content://quattro.app.provider/external_files/t.txt");
		assertEquals("text/plain", i.getType());
		assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK, i.getFlags());

		// The "app-settings:" scheme opens this app's details page in system settings.
		i = link("app-settings:");
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
		assertEquals("package:quattro.app", i.getDataString());

		view(link("mailto:a@b.c"), "mailto:a@b.c");

		// From here a start whose intent no activity resolves fails. Each refused link then starts
		// nothing and shows the cannot-open toast.
		shadowOf(a.getApplication()).checkActivities(true);
		assertNull(link("mailto:a@b.c"));
		assertEquals(a.getString(quattro.app.R.string.cannot_open_link), ShadowToast.getTextOfLatestToast());
		// The toast is reset so the next check cannot pass on the earlier toast.
		ShadowToast.reset();
		// A file path outside the app's directories also ends in the cannot-open toast and no
		// started activity.
		assertNull(link("file:///proc/version"));
		assertEquals(a.getString(quattro.app.R.string.cannot_open_link), ShadowToast.getTextOfLatestToast());

		app.loadPage("http://localhost/www/other.html");
		idle();
		assertEquals("http://localhost/www/other.html", shadowOf(a.mainWebView).getLastLoadedUrl());
		// A page outside localhost is not loaded: the last loaded URL stays the local one.
		app.loadPage("https://example.com/");
		idle();
		assertEquals("http://localhost/www/other.html", shadowOf(a.mainWebView).getLastLoadedUrl());
	}

	@Test
	public void documents() throws Exception {
		// A single document pick uses request code 4 and passes the MIME types as an array,
		// without the allow-multiple extra.
		app.openDocument("[\"audio/*\"]", false);
		IntentForResult r = started(4);
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, r.intent.getAction());
		assertArrayEquals(new String[] { "audio/*" }, r.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
		assertFalse(r.intent.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));
		Uri u1 = Uri.parse("content://d/1"), u2 = Uri.parse("content://d/2");
		// One picked URI comes from the result's data and is reported as a JSON array of URI
		// strings.
		assertEquals("app\fdocuments\f" + new JSONArray().put(u1.toString()) + "\n",
				back(r, Activity.RESULT_OK, new Intent().setData(u1)));

		// A multiple pick uses request code 5. Its URIs are read from the result's ClipData, in
		// item order.
		app.openDocument("[]", true);
		r = started(5);
		assertTrue(r.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
		ClipData clip = ClipData.newRawUri("", u1);
		clip.addItem(new ClipData.Item(u2));
		Intent data = new Intent();
		data.setClipData(clip);
		assertEquals("app\fdocuments\f" + new JSONArray().put(u1.toString()).put(u2.toString()) + "\n",
				back(r, Activity.RESULT_OK, data));
		app.openDocument("[]", true);
		// A cancelled pick replies with an empty payload instead of an empty array.
		assertEquals("app\fdocuments\f\n", back(started(5), Activity.RESULT_CANCELED, null));
	}

	// A document tree over a folder: document ids are the names of its files, "root" the folder.
	public static class Tree extends ContentProvider {
		/**
		 * Set by the test before the provider is registered. It is static, so every instance
		 * serves the same folder.
		 */
		static File dir;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] cols, String s, String[] args, String o) {
			MatrixCursor c = new MatrixCursor(cols);
			// A URI ending in "/children" lists every file name in the folder; any other URI
			// yields one row with its document id. MatrixCursor.addRow needs exactly one value per
			// column, so only one-column queries are answered.
			for (String n : uri.getPath().endsWith("/children") ? dir.list() : new String[] { DocumentsContract.getDocumentId(uri) })
				c.addRow(new Object[] { n });
			return c;
		}

		@Override
		public Bundle call(String method, String arg, Bundle in) {
			// Every call, whatever its method, is treated as a document create: the new document's
			// id is the requested display name under the given parent tree URI, and no file exists
			// until it is opened for writing.
			Bundle out = new Bundle();
			if (in.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME).startsWith("no"))
				return out; // the folder refuses the name
			out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(
					in.getParcelable(DocumentsContract.EXTRA_URI), in.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME)));
			return out;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			// A write mode such as "w" parses to create-and-truncate, so this is where a new
			// document's file appears or an old one is overwritten.
			return ParcelFileDescriptor.open(new File(dir, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
		}

		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void export() throws Exception {
		File t = mk(root, "t.txt", "one"), w = mk(root, "w.mid", "two");
		// With one file the export asks for a single destination document (request code 6),
		// proposing the file's name and a type from its extension.
		app.exportFiles("[\"" + t + "\"]");
		IntentForResult r = started(6);
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, r.intent.getAction());
		assertEquals("text/plain", r.intent.getType());
		assertEquals("t.txt", r.intent.getStringExtra(Intent.EXTRA_TITLE));
		Uri out = Uri.parse("content://quattro.app.provider/files/out.txt");
		assertEquals("app\fexport\f" + out + "\n", back(r, Activity.RESULT_OK, new Intent().setData(out)));
		// The chosen URI points into the internal files directory through the app's provider, so
		// the copy lands in out.txt there.
		assertEquals("one", read(new File(a.getFilesDir(), "out.txt")));

		Tree.dir = mk(a.getCacheDir(), "tree/t.txt", "old").getParentFile();
		// Registers Tree under the "tree" authority, so tree URIs built below resolve to it.
		Robolectric.setupContentProvider(Tree.class, "tree");
		// With more than one file the export asks for a folder instead of a document.
		app.exportFiles("[\"" + t + "\",\"" + w + "\"]");
		r = started(6);
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, r.intent.getAction());
		Uri tree = DocumentsContract.buildTreeDocumentUri("tree", "root");
		assertEquals("app\fexport\f" + tree + "\n", back(r, Activity.RESULT_OK, new Intent().setData(tree)));
		// The existing t.txt held "old"; the export overwrote it rather than creating a second
		// file, so the folder still holds exactly two.
		assertEquals("one", read(new File(Tree.dir, "t.txt")));
		assertEquals("two", read(new File(Tree.dir, "w.mid")));
		assertEquals(2, Tree.dir.list().length);
		File no = mk(root, "no.txt", "three");
		app.exportFiles("[\"" + no + "\",\"" + t + "\"]");
		// The refused "no.txt" leaves no file behind, and the reply still names the tree.
		assertEquals("app\fexport\f" + tree + "\n", back(started(6), Activity.RESULT_OK, new Intent().setData(tree)));
		assertEquals(2, Tree.dir.list().length);

		app.exportFiles("[\"/etc/passwd\"]");
		idle();
		// A path outside the app's directories starts no picker at all.
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		app.exportFiles("[\"" + t + "\"]");
		assertEquals("app\fexport\f\n", back(started(6), Activity.RESULT_CANCELED, null));
	}

	@Test
	public void appFileHelpers() throws Exception {
		Worker wk = a.worker;
		// Each of these directories, external files, external cache and the "library" dir, counts
		// as an allowed place.
		for (File d : new File[] { root, a.getExternalCacheDir(), a.getDir("library", 0) })
			assertFalse(wk.isUnsafePath(new File(d, "x").getPath()));
		assertFalse(wk.isUnsafePath("/android_asset/www/index.html"));
		// Rejected inputs include null, relative and absolute ".." escapes, and a sibling whose
		// name merely begins with the internal files path, as "files2" does.
		for (String s : new String[] { null, "", "files/../../x", rp + "/../../x", a.getFilesDir() + "2/x", "/etc/passwd" })
			assertTrue(s, wk.isUnsafePath(s));
		assertFalse(wk.hasUnsafePath(rp + "/a", rp + "/b"));
		// Either argument being unsafe makes the whole set unsafe, whatever its position.
		assertTrue(wk.hasUnsafePath(rp + "/a", "/etc/x"));
		assertTrue(wk.hasUnsafePath("/etc/x", rp + "/a"));
		File lib = a.getDir("library", 0);
		assertTrue(wk.isInLibraryDir(lib + "/x"));
		// The library check works on whole path components, so "library2" does not count.
		assertFalse(wk.isInLibraryDir(lib + "2/x"));
		assertFalse(wk.isInLibraryDir(null));
		assertTrue(Worker.isAssetPath("/android_asset/a"));
		assertFalse(Worker.isAssetPath("/data/android_asset/a"));
		// Both the "/android_asset/" prefix and the trailing slash are stripped, leaving
		// "www/a.html".
		assertEquals("www/a.html", Worker.stripAssetPrefix("/android_asset/www/a.html/"));

		File c = wk.copyAssetToCache("/android_asset/www/index.html");
		// The asset is copied into the external cache under its base name.
		assertEquals(new File(a.getExternalCacheDir(), "index.html"), c);
		assertTrue(read(c).contains("$event"));
		File src = mk(root, "s.bin", "data");
		assertEquals("data", read(wk.copyFileToCache(src.getPath())));
		Worker.copyFile(src.getPath(), rp + "/copy");
		assertEquals("data", read(new File(root, "copy")));
		fails(() -> Worker.copyFile(rp + "/none", rp + "/z"));
		fails(() -> wk.copyAsset("/android_asset/none", rp + "/z"));
	}

	static void fails(ThrowingRunnable r) {
		// The thrown exception must be exactly Exception, not a subclass, and its message must
		// name the missing path, which is why both missing paths contain "none".
		Exception e = assertThrows(Exception.class, r);
		assertEquals(Exception.class, e.getClass());
		assertTrue(e.getMessage().contains("none"));
	}
}
