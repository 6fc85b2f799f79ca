// Stand-in for the Ozone object database, written for this project (not the real product).
package org.ozoneDB;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.odmg.ObjectNameNotFoundException;
import org.odmg.ObjectNameNotUniqueException;

/**
 * A file-backed object store: a map of name to object graph, held in memory. commit() writes
 * the whole map to the file, abort() reads it back. Objects without a name are kept as long as
 * a named object refers to them. One instance per file and JVM, shared by all databases that
 * open that file; every method synchronizes on the store.
 */
public class OzoneStore {
    private static final Map<String, OzoneStore> STORES = new HashMap<>();

    private final File file;
    private HashMap<String, Object> names = new HashMap<>();

    private OzoneStore(File file) {
        this.file = file;
    }

    /** Returns the store for the file, loading it on first use. */
    public static OzoneStore forFile(File f) throws IOException {
        String key = f.getCanonicalPath();
        synchronized (STORES) {
            OzoneStore s = STORES.get(key);
            if (s == null) {
                s = new OzoneStore(new File(key));
                s.abort();
                STORES.put(key, s);
            }
            return s;
        }
    }

    public Object createObject(String className) throws Exception {
        return createObject(className, 0, null);
    }

    /** Creates an instance of className (public no-arg constructor), bound to name unless null. */
    public synchronized Object createObject(String className, int access, String name) throws Exception {
        if (name != null && names.containsKey(name))
            throw new ObjectNameNotUniqueException(name);
        Object o = loadClass(className).getDeclaredConstructor().newInstance();
        attach(o);
        if (name != null)
            names.put(name, o);
        return o;
    }

    /** Returns the object bound to name, or null. */
    public synchronized Object objectForName(String name) {
        return names.get(name);
    }

    /** Calls onDelete() and removes every name bound to the object. */
    public synchronized void deleteObject(Object o) throws Exception {
        if (o == null)
            return;
        if (o instanceof OzoneObject)
            ((OzoneObject) o).onDelete();
        names.values().removeIf(v -> v == o);
    }

    public synchronized void bind(Object o, String name) throws ObjectNameNotUniqueException {
        if (names.containsKey(name))
            throw new ObjectNameNotUniqueException(name);
        attach(o);
        names.put(name, o);
    }

    public synchronized Object lookup(String name) throws ObjectNameNotFoundException {
        Object o = names.get(name);
        if (o == null)
            throw new ObjectNameNotFoundException(name);
        return o;
    }

    public synchronized void unbind(String name) throws ObjectNameNotFoundException {
        if (names.remove(name) == null)
            throw new ObjectNameNotFoundException(name);
    }

    /** Writes all named objects to the file (via a temporary file, then rename). */
    public synchronized void commit() throws IOException {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null)
            dir.mkdirs();
        File tmp = new File(file.getPath() + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
            out.writeObject(names);
        }
        try {
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                       StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Drops the in-memory state and reads the last committed state (empty if no file yet). */
    @SuppressWarnings("unchecked")
    public synchronized void abort() throws IOException {
        if (!file.exists()) {
            names = new HashMap<>();
            return;
        }
        try (ObjectInputStream in = new StoreInput(new FileInputStream(file))) {
            names = (HashMap<String, Object>) in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException("cannot load " + file + ": " + e, e);
        }
    }

    private void attach(Object o) {
        if (o instanceof OzoneObject)
            ((OzoneObject) o).store = this;
    }

    static Class<?> loadClass(String name) throws ClassNotFoundException {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl != null) {
            try {
                return Class.forName(name, false, cl);
            } catch (ClassNotFoundException e) {
                // fall back to this class's loader
            }
        }
        return Class.forName(name, false, OzoneStore.class.getClassLoader());
    }

    /** Reads objects back and re-attaches them to this store. */
    private class StoreInput extends ObjectInputStream {
        StoreInput(InputStream in) throws IOException {
            super(in);
            enableResolveObject(true);
        }

        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            try {
                return loadClass(desc.getName());
            } catch (ClassNotFoundException e) {
                return super.resolveClass(desc);
            }
        }

        protected Object resolveObject(Object o) {
            attach(o);
            return o;
        }
    }
}
