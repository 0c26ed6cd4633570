package com.ValraDex.AfasyQR;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached episodes, keyed by uri, with the least recently used one dropped (and its file
 * deleted) once the map grows past its capacity. Methods are synchronized because the loader,
 * saver and updater services read maps on their worker threads.
 */
public class AudioCacheMap {
    /**
     * A sentinel with no room and no listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheProvider.StateListener stateListener;
    public DeleteListener deleteListener;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public interface DeleteListener {
        void onFileDeleted(String key, String filePath, boolean deleted);
    }

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                AudioCacheMap.this.onEvicted(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    /**
     * Deletes the file of an item dropped for lack of room, if it was downloaded.
     */
    private void onEvicted(String key, CacheItem item) {
        if (item.downloaded && item.fileName.length() > 0) {
            String path = getDirectory() + "/" + item.fileName;
            boolean deleted = new File(path).delete();
            if (deleteListener != null) {
                deleteListener.onFileDeleted(key, path, deleted);
            }
        }
    }

    /**
     * Returns the item for key, adding a new one when absent.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changeState(String key, CacheItem item, CacheItem.CacheState state) {
        if (item.state != state) {
            item.state = state;
            if (stateListener != null) {
                stateListener.onStateChanged(key, state);
            }
        }
    }

    /**
     * Puts all of other's entries into this map, replacing those with the same keys.
     */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /**
     * The stored play position in milliseconds, 0 when the key is absent.
     */
    public synchronized int getPosition(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.position : 0;
    }

    public synchronized void setPosition(String key, int position) {
        obtain(key).position = position;
    }

    public synchronized void setPositionState(String key, int position, CacheItem.CacheState state) {
        CacheItem item = obtain(key);
        item.position = position;
        changeState(key, item, state);
    }

    public synchronized void setState(String key, CacheItem.CacheState state) {
        changeState(key, obtain(key), state);
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public synchronized void setFileName(String key, String fileName) {
        obtain(key).fileName = fileName;
    }

    /**
     * The stored item itself, or a new empty one when the key is absent.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * The item's file name, "" when the key is absent.
     */
    public synchronized String getFileKey(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    /**
     * The folder downloaded files are stored in.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.ValraDex.AfasyQR/cache/audio").getAbsolutePath();
    }

    /**
     * The full path of the item's file, "" when it has no file name.
     */
    public synchronized String getFilePath(String key) {
        String fileName = getFileKey(key);
        return fileName.length() > 0 ? getDirectory() + "/" + fileName : "";
    }

    /**
     * A file name unique to uri: the hex MD5 of the uri followed by the extension of its path,
     * e.g. "0cc175b9c0f1b6a831c399e269772661.mp3".
     */
    public String generateFileName(String uri) {
        String extension = "";
        String path = Uri.parse(uri).getEncodedPath();
        if (path != null) {
            String segment = path.substring(path.lastIndexOf('/') + 1);
            int dot = segment.lastIndexOf('.');
            if (dot >= 0) {
                extension = segment.substring(dot);
            }
        }

        byte[] digest;
        try {
            digest = MessageDigest.getInstance("MD5").digest(uri.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        StringBuilder name = new StringBuilder();
        for (byte b : digest) {
            name.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
        }
        return name.append(extension).toString();
    }

    /**
     * Writes every entry, least recently used first, so read restores the same order.
     */
    public synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeInt(item.position);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.state.name());
        }
    }

    /**
     * Adds the entries written by write, without telling the state listener.
     */
    public synchronized void read(DataInputStream in) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            item.position = in.readInt();
            item.downloaded = in.readBoolean();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            items.put(key, item);
        }
    }
}
