/*
 * Keeps each value in its own file under the app cache directory, named from the key's hash code.
 * A file holds a long deadline in epoch milliseconds, 0 meaning no expiry, followed by the
 * Java-serialized value. Writes go through save and reads through getAsObject, which deletes a
 * file whose deadline has passed. Every file access runs under the instance's lock.
 */
package com.rensanor.meixiaoya.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 文件缓存：每个key一个文件，内容为到期时间（毫秒，0为不过期）和序列化的值。
 */
public class ACache {

    private final File dir;

    private ACache(File dir) {
        this.dir = dir;
    }

    public static ACache get(Context context) {
        return new ACache(new File(context.getCacheDir(), "ACache"));
    }

    private File file(String key) {
        return new File(dir, String.valueOf(key.hashCode()));
    }

    public void put(String key, String value) {
        // -1 is not positive, so the value is stored with deadline 0 and never expires.
        put(key, value, -1);
    }

    public void put(String key, Serializable value) {
        save(key, value, 0);
    }

    /** saveTime: 有效时间，秒 */
    public void put(String key, String value, int saveTime) {
        // saveTime 60 gives a deadline 60000 ms after now; 0 or less gives no expiry.
        save(key, value, saveTime > 0 ? System.currentTimeMillis() + saveTime * 1000L : 0);
    }

    private synchronized void save(String key, Serializable value, long deadline) {
        // A null value removes the key instead of writing one.
        if (value == null) {
            remove(key);
            return;
        }
        dir.mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(key)))) {
            out.writeLong(deadline);
            out.writeObject(value);
        } catch (Exception e) {
            // A failed write deletes the file, so a half-written entry is never read later.
            file(key).delete();
        }
    }

    public synchronized Object getAsObject(String key) {
        File f = file(key);
        if (!f.exists()) return null;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
            long deadline = in.readLong();
            if (deadline != 0 && System.currentTimeMillis() > deadline) {
                // The stream is closed before the expired file is deleted, and the read returns
                // null just as for a missing key.
                in.close();
                f.delete();
                return null;
            }
            return in.readObject();
        } catch (Exception e) {
            // Files that cannot be read or deserialized read as missing.
            return null;
        }
    }

    public String getAsString(String key) {
        Object o = getAsObject(key);
        // A stored value of any other type also reads as null.
        return o instanceof String ? (String) o : null;
    }

    public synchronized boolean remove(String key) {
        return file(key).delete();
    }

    public synchronized void clear() {
        File[] files = dir.listFiles();
        // listFiles gives null when the directory has not been created yet.
        if (files != null) {
            for (File f : files) f.delete();
        }
    }
}
