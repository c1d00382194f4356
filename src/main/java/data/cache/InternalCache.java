/*
 * Stores and loads Java-serialized objects as private app files keyed by name, either in the
 * Context's default files area or in a named private directory from getDir. Each write, read,
 * delete and listing has one overload per area. The two areas are separate, so an object must be
 * read and deleted with the same key and dir it was written with. deleteObjects lists an area's
 * keys and deletes each one.
 */
package data.cache;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public abstract class InternalCache {
	
	static final String TAG = "InternalStorageCache";
	
	protected static void writeObject(String key, Object object, Context ctx) throws IOException {
		// MODE_PRIVATE without append truncates the file, so writing an existing key replaces its
		// object.
		FileOutputStream fos = ctx.openFileOutput(key, Context.MODE_PRIVATE);
		try {
		    ObjectOutputStream os = new ObjectOutputStream(fos);
		    os.writeObject(object);
		    // Closing the object stream also closes fos. The close in finally still runs when
		    // construction or writing throws.
		    os.close();
		} finally {
		    fos.close();
		}
	}
	
	protected static void writeObject(String key, Object object, String dir, Context ctx) throws IOException {
		// getDir creates the directory if it is absent, so the listing and delete overloads can
		// use it without a prior write.
		File file = ctx.getDir(directoryProcess(dir), Context.MODE_PRIVATE);
		file.mkdirs();
		file = new File(file, key);
		FileOutputStream fos = new FileOutputStream(file);
		try {
		    ObjectOutputStream os = new ObjectOutputStream(fos);
		    os.writeObject(object);
		    os.close();
		} finally {
		    fos.close();
		}
	}
	
	protected static Object readObject(String key, Context ctx) throws IOException, FileNotFoundException, ClassNotFoundException{
		FileInputStream fis = ctx.openFileInput(key);
		Object object;
		try {
		    ObjectInputStream is = new ObjectInputStream(fis);
		    // object is assigned only when deserialization succeeds; otherwise the exception
		    // propagates after fis is closed.
		    object = is.readObject();
		    is.close();
		} finally {
		    fis.close();
		}
		return object;	
	}
	
	protected static Object readObject(String key, String dir, Context ctx) throws IOException, FileNotFoundException, ClassNotFoundException {
		File file = ctx.getDir(directoryProcess(dir), Context.MODE_PRIVATE);
		file.mkdirs();
		file = new File(file, key);
		FileInputStream fis = new FileInputStream(file);
		Object object;
		try {
		    ObjectInputStream is = new ObjectInputStream(fis);
		    object = is.readObject();
		    is.close();
		} finally {
		    fis.close();
		}
		return object;	
	}
	
	protected static void deleteObjects(Context ctx) {
		String[] objects = getObjects(ctx);
		for (String object : objects) {
			deleteObject(object, ctx);
		}
	}
	
	protected static void deleteObjects(String dir, Context ctx) {
		String[] objects = getObjects(dir, ctx);
		for (String object : objects) {
			deleteObject(object, dir, ctx);
		}
	}
	
	protected static boolean deleteObject(String key, Context ctx) {
		return ctx.deleteFile(key);
	}
	
	protected static boolean deleteObject(String key, String dir, Context ctx) {
		File file = ctx.getDir(directoryProcess(dir), Context.MODE_PRIVATE);
		file = new File(file, key);
		return file.delete();
	}
	
	protected static String[] getObjects(Context ctx) {
		return ctx.fileList();
	}
	
	protected static String[] getObjects(String dir, Context ctx) {
		File file = ctx.getDir(directoryProcess(dir), Context.MODE_PRIVATE);
		return file.list();
	}
	
	private static String directoryProcess(String directory) {
		// Turns a nested path into a single directory name, since getDir takes one name. For
		// example, "a/b" becomes "a:b" on Android.
		return directory.replace('/', File.pathSeparatorChar);
	}
}
