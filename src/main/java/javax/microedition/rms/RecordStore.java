/*
 * Keeps named stores of byte records in files, and holds one shared in-memory state object per
 * store name. That state is loaded from the platform's record directory or created there on the
 * first open, and later opens reuse it until the last handle closes. Each change raises the
 * version, stamps the time and rewrites the whole file through a temp file and an atomic move.
 * Listeners registered on the shared state are then told of the change. Handles come only from
 * openRecordStore, and each handle's own closed flag gates its reads and writes. Enumerations take
 * a snapshot of matching ids, sorted if asked, and read records back through the handle that made
 * them.
 */
package javax.microedition.rms;

import gothic3.platform.Platform;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class RecordStore
{
    // File header marker of a saved store
    private static final int MAGIC = 1194545747;
    // Maximum total record bytes per store
    private static final int CAPACITY = 8388608;

    /**
     * Every handle opened on the same name points at one instance, so records, version, listeners
     * and the open count are shared.
     */
    private static final class Data
    {
        final String name;
        /**
         * Only ever increases and is saved to the file, so deleted ids are not handed out again,
         * even after reopening.
         */
        int nextId = 1;
        int version = 0;
        int openCount = 0;
        long lastModified = System.currentTimeMillis();
        /**
         * Ascending id order fixes the order of records in the file and the order of enumerations
         * without a comparator.
         */
        final TreeMap<Integer, byte[]> records = new TreeMap<>();
        final List<RecordListener> listeners = new ArrayList<>();

        Data(String name)
        {
            this.name = name;
        }

        /**
         * Sums the payload lengths on every call, so records of 10 and 20 bytes give 30.
         */
        int usedBytes()
        {
            int s = 0;
            for (byte[] b : records.values())
                s += b.length;
            return s;
        }
    }

    /**
     * Holds each store that has at least one live handle; it is guarded by the class lock.
     */
    private static final Map<String, Data> OPEN = new HashMap<>();
    private final Data d;
    /**
     * Belongs to this handle only: after it closes, other handles on the same name keep working.
     */
    private boolean closed;

    private RecordStore(Data d)
    {
        this.d = d;
    }

    /**
     * URL encoding makes any name a usable file name, and '*' is escaped by hand because
     * URLEncoder leaves it as is; "a b*" becomes "a+b%2A.rms".
     */
    private static File fileFor(String name)
    {
        return new File(Platform.rmsDir(), URLEncoder.encode(name, StandardCharsets.UTF_8).replace("*", "%2A") + ".rms");
    }

    public static synchronized RecordStore openRecordStore(String name, boolean createIfNecessary) throws RecordStoreException
    {
        // A null name gets an IllegalArgumentException here rather than a NullPointerException
        // later.
        if (name == null || name.isEmpty() || name.length() > 32)
            throw new IllegalArgumentException("bad name");
        // If the store is already open, the file is not reread and createIfNecessary plays no
        // part.
        Data d = OPEN.get(name);
        if (d == null)
        {
            File f = fileFor(name);
            d = new Data(name);
            if (f.exists())
            {
                try
                {
                    load(f, d);
                }
                catch (IOException e)
                {
                    throw new RecordStoreException("cannot read " + name + ": " + e);
                }
            }
            else if (createIfNecessary)
            {
                try
                {
                    // Writes the empty store at once (version 0, next id 1), so listRecordStores
                    // and later opens find it.
                    save(d);
                }
                catch (IOException e)
                {
                    throw new RecordStoreException("cannot create " + name + ": " + e);
                }
            }
            else
                throw new RecordStoreNotFoundException(name);
            // Registered only after loading or creating succeeded, so a failed open leaves OPEN
            // unchanged.
            OPEN.put(name, d);
        }
        d.openCount++;
        return new RecordStore(d);
    }

    public static synchronized void deleteRecordStore(String name) throws RecordStoreException
    {
        // A name stays in OPEN until its last handle closes, so any live handle blocks deletion.
        if (OPEN.containsKey(name))
            throw new RecordStoreException("store is open: " + name);
        File f = fileFor(name);
        if (!f.exists())
            throw new RecordStoreNotFoundException(name);
        if (!f.delete())
            throw new RecordStoreException("cannot delete " + name);
    }

    public static synchronized String[] listRecordStores()
    {
        File[] fs = Platform.rmsDir().listFiles((dir, n) -> n.endsWith(".rms"));
        // listFiles gives null when the directory is missing or unreadable; both that case and an
        // empty directory return null, not an empty array.
        if (fs == null || fs.length == 0)
            return null;
        List<String> out = new ArrayList<>();
        for (File f : fs)
        {
            String n = f.getName();
            // Drops the four-character ".rms" suffix and undoes the encoding from fileFor;
            // ".rms.tmp" files fail the filter.
            out.add(URLDecoder.decode(n.substring(0, n.length() - 4), StandardCharsets.UTF_8));
        }
        return out.toArray(new String[0]);
    }

    /**
     * The format is magic, version, next id, last-modified long and record count, then an id, a
     * length and the bytes for each record.
     */
    private static void load(File f, Data d) throws IOException
    {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f))))
        {
            if (in.readInt() != MAGIC)
                throw new IOException("bad magic");
            d.version = in.readInt();
            d.nextId = in.readInt();
            d.lastModified = in.readLong();
            int n = in.readInt();
            for (int i = 0; i < n; i++)
            {
                int id = in.readInt();
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                d.records.put(id, b);
            }
        }
    }

    /**
     * Writing to a ".tmp" sibling and moving it over the real file means an interrupted write
     * leaves the previous file whole.
     */
    private static void save(Data d) throws IOException
    {
        File f = fileFor(d.name);
        File dir = f.getParentFile();
        // Creates the record directory on first use; if it is still missing, opening the stream
        // throws.
        dir.mkdirs();
        File tmp = new File(dir, f.getName() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp))))
        {
            out.writeInt(MAGIC);
            out.writeInt(d.version);
            out.writeInt(d.nextId);
            out.writeLong(d.lastModified);
            out.writeInt(d.records.size());
            for (Map.Entry<Integer, byte[]> e : d.records.entrySet())
            {
                out.writeInt(e.getKey());
                out.writeInt(e.getValue().length);
                out.write(e.getValue());
            }
        }
        // Runs after try-with-resources has flushed and closed the stream. File systems without
        // atomic moves throw here, and the caller sees an IOException.
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private void checkOpen() throws RecordStoreNotOpenException
    {
        if (closed)
            throw new RecordStoreNotOpenException();
    }

    /**
     * If the save fails, the in-memory change and the version bump stay in place while the caller
     * gets a RecordStoreException.
     */
    private void touch() throws RecordStoreException
    {
        d.version++;
        d.lastModified = System.currentTimeMillis();
        try
        {
            save(d);
        }
        catch (IOException e)
        {
            throw new RecordStoreException("write failed: " + e);
        }
    }

    /**
     * When the shared count reaches zero, the state leaves OPEN; the next open then reloads from
     * the file, and deletion becomes allowed.
     */
    public synchronized void closeRecordStore() throws RecordStoreNotOpenException
    {
        checkOpen();
        closed = true;
        synchronized (RecordStore.class)
        {
            if (--d.openCount <= 0)
                OPEN.remove(d.name);
        }
    }

    public String getName() throws RecordStoreNotOpenException
    {
        checkOpen();
        return d.name;
    }

    public int getVersion() throws RecordStoreNotOpenException
    {
        checkOpen();
        return d.version;
    }

    public synchronized int getNumRecords() throws RecordStoreNotOpenException
    {
        checkOpen();
        return d.records.size();
    }

    public synchronized int getSize() throws RecordStoreNotOpenException
    {
        checkOpen();
        // Reports payload plus a fixed 16, so 30 payload bytes give 46.
        return d.usedBytes() + 16;
    }

    public synchronized int getSizeAvailable() throws RecordStoreNotOpenException
    {
        checkOpen();
        // Clamped at 0 in case a loaded file already holds more than the capacity.
        return Math.max(0, CAPACITY - d.usedBytes());
    }

    public long getLastModified() throws RecordStoreNotOpenException
    {
        checkOpen();
        return d.lastModified;
    }

    public synchronized int getNextRecordID() throws RecordStoreNotOpenException
    {
        checkOpen();
        return d.nextId;
    }

    public synchronized int addRecord(byte[] data, int offset, int numBytes) throws RecordStoreException
    {
        checkOpen();
        // A null array is allowed only with numBytes 0 and stores an empty record. Offset 4 with 8
        // bytes on a 10-byte array fails, since 12 > 10.
        if (numBytes < 0 || (data == null && numBytes > 0) || (data != null && offset < 0) || (data != null && offset + numBytes > data.length))
            throw new ArrayIndexOutOfBoundsException();
        int id;
        // Each handle has its own instance lock, so locking the shared state is what serializes
        // changes made through different handles.
        synchronized (d)
        {
            if (d.usedBytes() + numBytes > CAPACITY)
                throw new RecordStoreFullException();
            id = d.nextId++;
            // Copies the range so later changes to the caller's array do not reach the store.
            d.records.put(id, data == null ? new byte[0] : Arrays.copyOfRange(data, offset, offset + numBytes));
            touch();
        }
        // Listeners run after the save and outside the shared lock, with this handle as the
        // source.
        for (RecordListener l : d.listeners)
            l.recordAdded(this, id);
        return id;
    }

    public synchronized void deleteRecord(int recordId) throws RecordStoreException
    {
        checkOpen();
        synchronized (d)
        {
            // remove gives null both for an id that never existed and for one already deleted.
            if (d.records.remove(recordId) == null)
                throw new InvalidRecordIDException();
            touch();
        }
        for (RecordListener l : d.listeners)
            l.recordDeleted(this, recordId);
    }

    public synchronized int getRecordSize(int recordId) throws RecordStoreException
    {
        checkOpen();
        byte[] b = d.records.get(recordId);
        if (b == null)
            throw new InvalidRecordIDException();
        return b.length;
    }

    public synchronized byte[] getRecord(int recordId) throws RecordStoreException
    {
        checkOpen();
        byte[] b = d.records.get(recordId);
        if (b == null)
            throw new InvalidRecordIDException();
        // Returns a copy so callers cannot change the stored bytes.
        return b.clone();
    }

    public synchronized int getRecord(int recordId, byte[] buffer, int offset) throws RecordStoreException
    {
        checkOpen();
        byte[] b = d.records.get(recordId);
        if (b == null)
            throw new InvalidRecordIDException();
        // The whole record must fit after offset: a 5-byte record at offset 4 of an 8-byte buffer
        // fails, since 9 > 8.
        if (offset < 0 || offset + b.length > buffer.length)
            throw new ArrayIndexOutOfBoundsException();
        System.arraycopy(b, 0, buffer, offset, b.length);
        return b.length;
    }

    public synchronized void setRecord(int recordId, byte[] newData, int offset, int numBytes) throws RecordStoreException
    {
        checkOpen();
        synchronized (d)
        {
            // The id is checked before the arguments, so an unknown id wins over bad bounds.
            byte[] old = d.records.get(recordId);
            if (old == null)
                throw new InvalidRecordIDException();
            if (numBytes < 0 || (newData == null && numBytes > 0) || (newData != null && (offset < 0 || offset + numBytes > newData.length)))
                throw new ArrayIndexOutOfBoundsException();
            // Counts the new size in place of the old: with 100 used, an old size of 30 and a new
            // size of 50, the total checked is 120.
            if (d.usedBytes() - old.length + numBytes > CAPACITY)
                throw new RecordStoreFullException();
            d.records.put(recordId, newData == null ? new byte[0] : Arrays.copyOfRange(newData, offset, offset + numBytes));
            touch();
        }
        for (RecordListener l : d.listeners)
            l.recordChanged(this, recordId);
    }

    /**
     * The list is shared, so this listener hears changes made through any handle on the store; a
     * listener equal to one already added is skipped.
     */
    public void addRecordListener(RecordListener l)
    {
        if (!d.listeners.contains(l))
            d.listeners.add(l);
    }

    public void removeRecordListener(RecordListener l)
    {
        d.listeners.remove(l);
    }

    /**
     * keepUpdated is ignored and the result is a snapshot; callers must call rebuild to see later
     * changes.
     */
    public synchronized RecordEnumeration enumerateRecords(RecordFilter filter, RecordComparator comparator, boolean keepUpdated) throws RecordStoreNotOpenException
    {
        checkOpen();
        return new Enumerator(filter, comparator);
    }

    private final class Enumerator implements RecordEnumeration
    {
        final RecordFilter filter;
        final RecordComparator cmp;
        List<Integer> ids = new ArrayList<>();
        int pos;

        Enumerator(RecordFilter f, RecordComparator c)
        {
            filter = f;
            cmp = c;
            rebuild();
        }

        @Override
        public void rebuild()
        {
            synchronized (RecordStore.this)
            {
                ids = new ArrayList<>();
                for (Map.Entry<Integer, byte[]> e : d.records.entrySet())
                {
                    // The filter gets a copy, so it cannot alter stored records.
                    if (filter == null || filter.matches(e.getValue().clone()))
                        ids.add(e.getKey());
                }
                if (cmp != null)
                    ids.sort((a, b) -> cmp.compare(d.records.get(a), d.records.get(b)));
                pos = 0;
            }
        }

        @Override
        public int numRecords()
        {
            return ids.size();
        }

        @Override
        public byte[] nextRecord() throws RecordStoreException
        {
            // Reads through the creating handle, so a record deleted since rebuild throws
            // InvalidRecordIDException, and a closed handle throws RecordStoreNotOpenException.
            return getRecord(nextRecordId());
        }

        @Override
        public int nextRecordId() throws InvalidRecordIDException
        {
            if (pos >= ids.size())
                throw new InvalidRecordIDException();
            // pos sits between elements. With ids [3,5], next gives 3, next gives 5, then previous
            // gives 5 again.
            return ids.get(pos++);
        }

        @Override
        public byte[] previousRecord() throws RecordStoreException
        {
            return getRecord(previousRecordId());
        }

        @Override
        public int previousRecordId() throws InvalidRecordIDException
        {
            if (pos <= 0)
                throw new InvalidRecordIDException();
            return ids.get(--pos);
        }

        @Override
        public boolean hasNextElement()
        {
            return pos < ids.size();
        }

        @Override
        public boolean hasPreviousElement()
        {
            return pos > 0;
        }

        @Override
        public void reset()
        {
            // Only rewinds; the id list stays as it was at the last rebuild.
            pos = 0;
        }

        @Override
        public void keepUpdated(boolean k)
        {
        }

        @Override
        public boolean isKeptUpdated()
        {
            return false;
        }

        @Override
        public void destroy()
        {
            // Emptying the list makes every later next or previous call throw until rebuild fills
            // it again.
            ids = new ArrayList<>();
        }
    }
}
