/**
 * A small growing list of objects.
 */
public final class ItemBag {
    public int size;
    private Object[] data = new Object[8];

    public final void add(Object o) {
        if (size == data.length) {
            Object[] grown = new Object[size * 2];
            System.arraycopy(data, 0, grown, 0, size);
            data = grown;
        }
        data[size++] = o;
    }

    public final void clear() {
        for (int i = 0; i < size; i++) {
            data[i] = null;
        }
        size = 0;
    }

    /**
     * The first index holding o itself, or -1.
     */
    public final int indexOf(Object o) {
        for (int i = 0; i < size; i++) {
            if (data[i] == o) {
                return i;
            }
        }
        return -1;
    }

    public final Object elementAt(int i) {
        return data[i];
    }

    /**
     * Copies the elements into the start of out.
     */
    public final void copyInto(Object[] out) {
        System.arraycopy(data, 0, out, 0, size);
    }
}
