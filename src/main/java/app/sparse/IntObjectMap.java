package app.sparse;

/**
 * Sparse map from int keys to objects, held as two parallel arrays sorted by key so lookups are
 * binary searches. Only the first size slots are in use; a slot holding TOMBSTONE counts as absent
 * until gc() compacts it away.
 */
public class IntObjectMap<E> implements Cloneable {
    private int[] keys;
    private Object[] values;
    private int size;
    private boolean garbage = false;

    /**
     * Sentinel for a slot whose mapping is gone. It is compared by identity, so no stored value,
     * not even null, can be taken for it.
     */
    private static final Object TOMBSTONE = new Object();

    /**
     * Creates a new map with an initial capacity of 10 mappings.
     */
    public IntObjectMap() {
        this(10);
    }

    /**
     * Creates a new map containing no mappings that will not
     * require any additional memory allocation to store the specified
     * number of mappings. If you supply an initial capacity of 0, the
     * map will be initialized with a light-weight representation
     * not requiring any additional array allocations.
     */
    public IntObjectMap(int initialCapacity) {
        // Capacity 0 shares the empty arrays instead of allocating; the first insert grows them.
        if (initialCapacity == 0) {
            keys = ContainerHelpers.EMPTY_INTS;
            values = ContainerHelpers.EMPTY_OBJECTS;
        } else {
            int n = ContainerHelpers.idealIntArraySize(initialCapacity);
            keys = new int[n];
            values = new Object[n];
        }
    }

    /**
     * Gets the Object mapped from the specified key, or <code>null</code>
     * if no such mapping has been made.
     */
    public E get(int key) {
        return get(key, null);
    }

    /**
     * Gets the Object mapped from the specified key, or the specified Object
     * if no such mapping has been made.
     */
    public E get(int key, Object valueIfKeyNotFound) {
        // The search covers only the first size entries; slots past size are spare capacity and
        // may hold stale keys.
        int i = ContainerHelpers.binarySearch(keys, size, key);

        // A tombstoned slot keeps its key so searches still land on it; it must read as missing.
        if (i < 0 || values[i] == TOMBSTONE) {
            return (E) valueIfKeyNotFound;
        } else {
            return (E) values[i];
        }
    }

    /**
     * Compacts live entries to the front in their existing key order and drops tombstones. j is
     * the next write slot and never passes i. Example: size 4 with values [a, T, b, T] becomes [a,
     * b] with size 2.
     */
    private void gc() {
        final int n = size;
        final int o = 0;
        int[] keys = this.keys;
        Object[] values = this.values;

        int i, j;
        for (i = o, j = 0; i < n; i++) {

            Object val = values[i];
            if (val != TOMBSTONE) {
                if (i != j) {
                    keys[j] = keys[i];
                    values[j] = val;

                    // Mark storage for now unused slot as available for GC
                    values[i] = null;
                }

                j++;
            }
        }
        // From here indices 0..size-1 are all live, which keyAt and valueAt depend on.
        garbage = false;
        size = j;
    }

    /**
     * Adds a mapping from the specified key to the specified value,
     * replacing the previous mapping from the specified key if there
     * was one.
     */
    public void put(int key, E value) {
        int i = ContainerHelpers.binarySearch(keys, size, key);

        if (i >= 0) {
            values[i] = value;
        } else {
            // The negative search result is the complement of the insertion point that keeps keys
            // sorted. Example: keys [2, 5, 9] and key 7 give -3, and ~(-3) is 2.
            i = ~i;

            // A tombstone at the insertion point can be overwritten in place. Its old key is
            // greater than the new key and the key before it is smaller, so order holds without
            // shifting.
            if (i < size && values[i] == TOMBSTONE) {
                keys[i] = key;
                values[i] = value;
                return;
            }

            // Compact only when the arrays are full, so tombstones are reclaimed before growing.
            // Compaction moves entries, so the insertion point must be searched again.
            if (garbage && size >= keys.length) {
                gc();

                // Search again because indices may have changed.
                i = ~ContainerHelpers.binarySearch(keys, size, key);
            }

            if (size >= keys.length) {
                // Grow to hold at least one more entry, then copy every slot across.
                int n = ContainerHelpers.idealIntArraySize(size + 1);

                int[] nkeys = new int[n];
                Object[] nvalues = new Object[n];

                System.arraycopy(keys, 0, nkeys, 0, keys.length);
                System.arraycopy(values, 0, nvalues, 0, values.length);

                keys = nkeys;
                values = nvalues;
            }

            // Shift the tail right by one to open slot i; nothing moves when appending at the end.
            if (size - i != 0) {
                System.arraycopy(keys, i, keys, i + 1, size - i);
                System.arraycopy(values, i, values, i + 1, size - i);
            }

            keys[i] = key;
            values[i] = value;
            size++;
        }
    }

    /**
     * Puts a key/value pair into the map, optimizing for the case where
     * the key is greater than all existing keys; any other key goes
     * through {@link #put(int, Object)}.
     */
    public void append(int key, E value) {
        // The fast path applies only to an empty map or a key above the current largest. Equal or
        // smaller keys go through put so that order and uniqueness hold.
        if (size != 0 && key <= keys[size - 1]) {
            put(key, value);
            return;
        }

        // No search is needed after compacting, because the new key still goes at the end.
        if (garbage && size >= keys.length) {
            gc();
        }

        int pos = size;

        if (pos >= keys.length) {
            int n = ContainerHelpers.idealIntArraySize(pos + 1);

            int[] nkeys = new int[n];
            Object[] nvalues = new Object[n];

            System.arraycopy(keys, 0, nkeys, 0, keys.length);
            System.arraycopy(values, 0, nvalues, 0, values.length);

            keys = nkeys;
            values = nvalues;
        }

        keys[pos] = key;
        values[pos] = value;
        size = pos + 1;
    }

    /**
     * Returns the number of key-value mappings that this map
     * currently stores.
     */
    public int size() {
        // Compacting first makes the count exclude tombstones.
        if (garbage) {
            gc();
        }
        return size;
    }

    /**
     * Given an index in the range <code>0...size()-1</code>, returns
     * the key from the <code>index</code>th key-value mapping that this
     * map stores.
     * <p/>
     * <p>The keys corresponding to indices in ascending order are guaranteed to
     * be in ascending order, e.g., <code>keyAt(0)</code> will return the
     * smallest key and <code>keyAt(size()-1)</code> will return the largest
     * key.</p>
     */
    public int keyAt(int index) {
        // Compacting first makes index count only live entries.
        if (garbage) {
            gc();
        }

        return keys[index];
    }

    /**
     * Given an index in the range <code>0...size()-1</code>, returns
     * the value from the <code>index</code>th key-value mapping that this
     * map stores.
     * <p/>
     * <p>The values corresponding to indices in ascending order are guaranteed
     * to be associated with keys in ascending order, e.g.,
     * <code>valueAt(0)</code> will return the value associated with the
     * smallest key and <code>valueAt(size()-1)</code> will return the value
     * associated with the largest key.</p>
     */
    public E valueAt(int index) {
        if (garbage) {
            gc();
        }

        return (E) values[index];
    }

    /**
     * Removes all key-value mappings from this map.
     */
    public void clear() {
        // Only used slots are nulled so their values can be collected. Keys are left as they are
        // because reads never go past size, and capacity is kept.
        int n = size;
        Object[] values = this.values;

        for (int i = 0; i < n; i++) {
            values[i] = null;
        }

        size = 0;
        garbage = false;
    }

    @Override
    public IntObjectMap clone() {
        try {
            // super.clone() copies fields only. The arrays are cloned so the two maps can change
            // independently, but the value objects are still shared.
            IntObjectMap clone = (IntObjectMap) super.clone();
            clone.keys = keys.clone();
            clone.values = values.clone();
            return clone;
        } catch (CloneNotSupportedException cnse) {
            // Unreachable, because this class implements Cloneable.
            throw new AssertionError(cnse);
        }
    }

    /**
     * {@inheritDoc}
     * <p/>
     * <p>This implementation composes a string by iterating over its mappings. If
     * this map contains itself as a value, the string "(this Map)"
     * will appear in its place.
     */
    @Override
    public String toString() {
        // size() compacts first, so the loop below reads a tombstone-free size and arrays.
        if (size() <= 0) {
            return "{}";
        }

        // Only a starting capacity of 28 chars per entry; the builder grows as needed.
        StringBuilder buffer = new StringBuilder(size * 28);
        buffer.append('{');
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            int key = keyAt(i);
            buffer.append(key);
            buffer.append('=');
            Object value = valueAt(i);
            // Printing the map itself here would recurse without end.
            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
        }
        buffer.append('}');
        return buffer.toString();
    }
}
