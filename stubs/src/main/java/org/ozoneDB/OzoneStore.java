// Stand-in for the Ozone object database, written for this project (not the real product).
package org.ozoneDB;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.odmg.ObjectNameNotFoundException;
import org.odmg.ObjectNameNotUniqueException;

/**
 * A file-backed object store: a map of name to object graph, held in memory. Objects without a
 * name are kept as long as a named object refers to them. One instance per file and JVM, shared
 * by all databases that open that file; every method synchronizes on the store.
 * <p>
 * Callers reach a stored object only through its proxy, which implements the object's interfaces
 * and runs each call under the store's lock on copies of the arguments and of the result (other
 * stored objects are passed as they are), so the store keeps values of its own that no caller can
 * change. A method whose name ends in _update marks the store changed.
 * <p>
 * Transactions do not overlap: begin() waits until the store is free. commit() writes the whole
 * map to the file if anything changed, abort() reads the last committed state back. A commit that
 * fails, or a call that throws a runtime exception, rolls the transaction back.
 */
public class OzoneStore {
    private static final Map<String, OzoneStore> STORES = new HashMap<>();

    private final File file;
    private HashMap<String, Object> names = new HashMap<>();
    private boolean changed;
    private Object owner;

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
                s.load();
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
        if (o instanceof OzoneObject)
            o = proxy((OzoneObject) o);
        if (name != null)
            names.put(name, o);
        changed = true;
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
        Object t = target(o);
        if (t instanceof OzoneObject)
            ((OzoneObject) t).onDelete();
        names.values().removeIf(v -> target(v) == t);
        changed = true;
    }

    public synchronized void bind(Object o, String name) throws ObjectNameNotUniqueException {
        if (names.containsKey(name))
            throw new ObjectNameNotUniqueException(name);
        attach(o);
        names.put(name, o);
        changed = true;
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
        changed = true;
    }

    /** Waits until no other transaction has the store, then gives it to tx. */
    public synchronized void begin(Object tx) throws InterruptedException {
        while (owner != null && owner != tx)
            wait();
        owner = tx;
    }

    /** Whether tx has the store, i.e. it has begun and is not yet committed or rolled back. */
    public synchronized boolean isOwner(Object tx) {
        return owner == tx;
    }

    /**
     * Writes all named objects to the file, if anything changed, and ends tx. On any failure the
     * change is rolled back before the failure is passed on.
     */
    public synchronized void commit(Object tx) throws IOException {
        if (owner != tx)
            return;
        try {
            write();
        } catch (IOException | RuntimeException | Error e) {
            load();
            throw e;
        } finally {
            release();
        }
    }

    /** Reads the last committed state back and ends tx. */
    public synchronized void abort(Object tx) throws IOException {
        if (owner != tx)
            return;
        try {
            load();
        } finally {
            release();
        }
    }

    /** Writes all named objects to the file, if anything changed (via a temporary file). */
    public synchronized void write() throws IOException {
        if (!changed)
            return;
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null)
            dir.mkdirs();
        File tmp = new File(file.getPath() + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
            out.writeObject(names);
        }
        try {
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                       StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        changed = false;
    }

    /** Drops the in-memory state and reads the last committed state (empty if no file yet). */
    @SuppressWarnings("unchecked")
    private void load() throws IOException {
        changed = false;
        if (!file.exists()) {
            names = new HashMap<>();
            return;
        }
        try (ObjectInputStream in = new StoreInput(new BufferedInputStream(new FileInputStream(file)), null)) {
            names = (HashMap<String, Object>) in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException("cannot load " + file + ": " + e, e);
        }
    }

    private void release() {
        owner = null;
        notifyAll();
    }

    /** The proxy of a stored object: one for each object, kept with it. */
    private static Object proxy(OzoneObject o) {
        if (o.proxy == null) {
            List<Class<?>> types = new ArrayList<>();
            for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
                Collections.addAll(types, c.getInterfaces());
            o.proxy = Proxy.newProxyInstance(o.getClass().getClassLoader(),
                                             types.toArray(new Class<?>[0]), new Call(o));
        }
        return o.proxy;
    }

    /** The stored object behind a proxy, or o itself. */
    private static Object target(Object o) {
        if (o != null && Proxy.isProxyClass(o.getClass()) && Proxy.getInvocationHandler(o) instanceof Call)
            return ((Call) Proxy.getInvocationHandler(o)).target;
        return o;
    }

    /** A deep copy of o, made by serialization; stored objects and their proxies are not copied. */
    private Object copy(Object o) throws IOException, ClassNotFoundException {
        if (o == null || o instanceof String || o instanceof Number || o instanceof Boolean || isStored(o))
            return o;
        List<Object> refs = new ArrayList<>();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new StoreOutput(bytes, refs)) {
            out.writeObject(o);
        }
        try (ObjectInputStream in = new StoreInput(new ByteArrayInputStream(bytes.toByteArray()), refs)) {
            return in.readObject();
        }
    }

    private static boolean isStored(Object o) {
        return o instanceof OzoneObject || o instanceof OzoneRemote;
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

    /** Runs a call on a stored object for its proxy. */
    private static class Call implements InvocationHandler, Serializable {
        private static final long serialVersionUID = 1L;

        final OzoneObject target;

        Call(OzoneObject target) {
            this.target = target;
        }

        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            OzoneStore s = target.store;
            synchronized (s) {
                try {
                    if (m.getDeclaringClass() == Object.class)      // equals, hashCode, toString
                        return m.invoke(target, args == null ? null : new Object[] { target(args[0]) });
                    if (m.getName().endsWith("_update"))
                        s.changed = true;
                    return s.copy(m.invoke(target, (Object[]) s.copy(args)));
                } catch (InvocationTargetException e) {
                    // the call may have left a part of its change behind
                    if (e.getCause() instanceof RuntimeException || e.getCause() instanceof Error)
                        s.abort(s.owner);
                    throw e.getCause();
                }
            }
        }
    }

    /** Writes stored objects as references to the list, for {@link #copy}. */
    private static class StoreOutput extends ObjectOutputStream {
        private final List<Object> refs;

        StoreOutput(OutputStream out, List<Object> refs) throws IOException {
            super(out);
            this.refs = refs;
            enableReplaceObject(true);
        }

        protected Object replaceObject(Object o) {
            if (!isStored(o))
                return o;
            refs.add(o);
            return new Ref(refs.size() - 1);
        }
    }

    private static class Ref implements Serializable {
        private static final long serialVersionUID = 1L;

        final int index;

        Ref(int index) {
            this.index = index;
        }
    }

    /** Reads objects back and re-attaches them to this store; refs resolves {@link Ref}s. */
    private class StoreInput extends ObjectInputStream {
        private final List<Object> refs;

        StoreInput(InputStream in, List<Object> refs) throws IOException {
            super(in);
            this.refs = refs;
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
            if (o instanceof Ref)
                return refs.get(((Ref) o).index);
            attach(o);
            return o;
        }
    }
}
