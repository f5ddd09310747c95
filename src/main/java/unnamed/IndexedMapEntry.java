/*
 * Map entry for one key of a CompactMap. It remembers the slot where its key was found and
 * revalidates that slot before each array access, because the key may have moved.
 */
package unnamed;

import java.util.Map;

public final class IndexedMapEntry extends MapEntryBase {

    public final CompactMap map;
    public final Object key;
    public int index;

    public IndexedMapEntry(CompactMap map, int index) {
        super(0);
        this.map = map;
        Object absent = CompactMap.ABSENT;
        this.key = map.keyArray()[index];
        this.index = index;
    }

    public final void refreshIndex() {
        // The cached index is used only if it is in range and the key stored there still equals
        // this key. Otherwise indexOf searches again and may return -1.
        if (index == -1 || index >= map.size()
                || !Checks.equal(key, map.keyArray()[index])) {
            Object absent = CompactMap.ABSENT;
            index = map.indexOf(key);
        }
    }

    @Override
    public final Object getKey() {
        return key;
    }

    @Override
    public final Object getValue() {
        // When the map has a delegate Map, reads and writes go to that map by key and the arrays
        // are bypassed.
        Map map = this.map.delegateOrNull();
        if (map != null) {
            return map.get(key);
        }

        refreshIndex();
        if (index == -1) {
            return null;
        }

        return this.map.valueArray()[index];
    }

    @Override
    public final Object setValue(Object value) {
        Map map = this.map.delegateOrNull();
        if (map != null) {
            return map.put(key, value);
        }

        refreshIndex();
        // If the key is no longer present, setValue adds it again through put and returns null.
        if (index == -1) {
            this.map.put(key, value);
            return null;
        }

        Object originalValue = this.map.valueArray()[index];
        this.map.valueArray()[index] = value;

        return originalValue;
    }
}
