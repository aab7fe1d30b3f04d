/*
 * Keeps key/value entries in a doubly linked list between head and tail, with lookup by a linear
 * scan using equals. Iterators handed out by iterator() are registered in a weak map, and remove
 * notifies them before unlinking the node. An iterator positioned on or ending at the removed node
 * can then step past it and keep going while the map changes. Entries are immutable, and equality
 * and hash code are computed over the entries in list order.
 */
package collections;


import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class SafeIterableMap<K, V> implements Iterable<Map.Entry<K, V>> {
    public Node<K, V> head;
    // Live iterators, told about every removal so they can step past the removed node.
    public WeakHashMap<RemoveListener<K, V>, Boolean> iterators = new WeakHashMap<>();
    /**
     * Decremented by remove and compared first in equals.
     */
    public int size = 0;
    public Node<K, V> tail;

    public interface RemoveListener<K, V> {
        void onRemoved(Node<K, V> node);
    }

    public static final class Node<K, V> implements Map.Entry<K, V> {
        public final K key;
        public Node<K, V> next;
        public Node<K, V> prev;
        public final V value;

        public Node(K k, V v) {
            this.key = k;
            this.value = v;
        }

        @Override
        public final K getKey() {
            return this.key;
        }

        @Override
        public final V getValue() {
            return this.value;
        }

        @Override
        public final V setValue(V v) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        @Override
        public final boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Node)) {
                return false;
            }
            Node node = (Node) obj;
            if (this.key.equals(node.key) && this.value.equals(node.value)) {
                return true;
            }
            return false;
        }

        @Override
        public final int hashCode() {
            return this.key.hashCode() ^ this.value.hashCode();
        }

        @Override
        public final String toString() {
            return this.key + "=" + this.value;
        }
    }

    /**
     * Calls equals on each stored key, so stored keys must be non-null; a null argument matches
     * nothing and returns null.
     */
    public Node<K, V> find(K k) {
        Node<K, V> node = this.head;
        while (node != null && !node.key.equals(k)) {
            node = node.next;
        }
        return node;
    }

    /**
     * Returns the removed value, or null when the key is absent.
     */
    public V remove(K k) {
        Node<K, V> removed = find(k);
        if (removed == null) {
            return null;
        }
        this.size--;
        // Listeners run before unlinking so they can still follow removed.prev and removed.next to
        // move past it.
        if (!this.iterators.isEmpty()) {
            for (RemoveListener<K, V> listener : this.iterators.keySet()) {
                listener.onRemoved(removed);
            }
        }
        Node<K, V> prev = removed.prev;
        Node<K, V> next = removed.next;
        if (prev != null) {
            prev.next = next;
        } else {
            this.head = next;
        }
        if (next != null) {
            next.prev = prev;
        } else {
            this.tail = prev;
        }
        // Clearing the links fully detaches the node; any iterator that held it as its next node
        // has already been moved on by the notification.
        removed.next = null;
        removed.prev = null;
        return removed.value;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SafeIterableMap)) {
            return false;
        }
        SafeIterableMap other = (SafeIterableMap) obj;
        // Sizes are checked first, then entries are compared pairwise, so equal maps must hold
        // equal entries in the same order.
        if (this.size != other.size) {
            return false;
        }
        Iterator<Map.Entry<K, V>> it = iterator();
        Iterator it2 = other.iterator();
        while (it.hasNext() && it2.hasNext()) {
            Map.Entry<K, V> entry = it.next();
            Object next = it2.next();
            if ((entry == null && next != null) || (entry != null && !entry.equals(next))) {
                return false;
            }
        }
        return !it.hasNext() && !it2.hasNext();
    }

    @Override
    public final int hashCode() {
        // Adds up each entry's key hash XOR value hash, so the result does not depend on order;
        // each call also registers a throwaway iterator.
        Iterator<Map.Entry<K, V>> it = iterator();
        int hash = 0;
        while (it.hasNext()) {
            hash += it.next().hashCode();
        }
        return hash;
    }

    @Override
    public final Iterator<Map.Entry<K, V>> iterator() {
        AscendingIterator ascendingIterator = new AscendingIterator(this.head, this.tail);
        // Weak keys let abandoned iterators drop out of removal notifications once they are
        // garbage-collected.
        this.iterators.put(ascendingIterator, Boolean.FALSE);
        return ascendingIterator;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("[");
        Iterator<Map.Entry<K, V>> it = iterator();
        while (it.hasNext()) {
            builder.append(it.next().toString());
            if (it.hasNext()) {
                builder.append(", ");
            }
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * Walks from next toward end using forward; end is the last node to return, and a null end
     * means nothing remains.
     */
    public static abstract class ListIteratorBase<K, V> implements Iterator<Map.Entry<K, V>>, RemoveListener<K, V> {
        public Node<K, V> end;
        public Node<K, V> next;

        public abstract Node<K, V> backward(Node<K, V> node);

        public abstract Node<K, V> forward(Node<K, V> node);

        public ListIteratorBase(Node<K, V> start, Node<K, V> last) {
            this.end = last;
            this.next = start;
        }

        @Override
        public final boolean hasNext() {
            return this.next != null;
        }

        @Override
        public final Map.Entry<K, V> next() {
            Node<K, V> current = this.next;
            // After returning end, next becomes null: over A and B with end B, it returns A, then
            // B, then hasNext is false.
            this.next = (current == this.end || this.end == null) ? null : forward(current);
            return current;
        }

        @Override
        public final void onRemoved(Node<K, V> node) {
            // If the removed node is both the next and the last one, the iteration simply ends.
            if (this.end == node && node == this.next) {
                this.next = null;
                this.end = null;
            }
            Node<K, V> last = this.end;
            // Pulling end back one step keeps the range inside the list; if the removed end was
            // the first node, backward gives null and the range is empty.
            if (last == node) {
                this.end = backward(last);
            }
            Node<K, V> upcoming = this.next;
            if (upcoming == node) {
                // End was already adjusted above, so this advances past the removed node through
                // its still intact links.
                this.next = (upcoming == this.end || this.end == null) ? null : forward(upcoming);
            }
        }
    }

    public static final class AscendingIterator<K, V> extends ListIteratorBase<K, V> {
        public AscendingIterator(Node<K, V> start, Node<K, V> last) {
            super(start, last);
        }

        @Override // collections.SafeIterableMap.ListIteratorBase
        public final Node<K, V> forward(Node<K, V> node) {
            return node.next;
        }

        @Override // collections.SafeIterableMap.ListIteratorBase
        public final Node<K, V> backward(Node<K, V> node) {
            return node.prev;
        }
    }

    /**
     * Mirrors the ascending walk: forward follows prev, so start must be a later node and end an
     * earlier one.
     */
    public static final class DescendingIterator<K, V> extends ListIteratorBase<K, V> {
        public DescendingIterator(Node<K, V> start, Node<K, V> last) {
            super(start, last);
        }

        @Override // collections.SafeIterableMap.ListIteratorBase
        public final Node<K, V> forward(Node<K, V> node) {
            return node.prev;
        }

        @Override // collections.SafeIterableMap.ListIteratorBase
        public final Node<K, V> backward(Node<K, V> node) {
            return node.next;
        }
    }

    /**
     * Walks the live links from head without a fixed end, so nodes linked after the current one
     * during iteration are still reached; atStart means nothing has been returned yet.
     */
    public final class WeakIterator implements Iterator<Map.Entry<K, V>>, RemoveListener<K, V> {
        public Node<K, V> current;
        public boolean atStart = true;

        @Override
        public final boolean hasNext() {
            if (this.atStart) {
                return SafeIterableMap.this.head != null;
            }
            Node<K, V> node = this.current;
            // True only when the current node has a successor; a null current after running off
            // the end gives false.
            if (node == null || node.next == null) {
                return false;
            }
            return true;
        }

        @Override
        public final Map.Entry<K, V> next() {
            Node<K, V> node;
            if (this.atStart) {
                this.atStart = false;
                this.current = SafeIterableMap.this.head;
            } else {
                Node<K, V> previous = this.current;
                if (previous != null) {
                    node = previous.next;
                } else {
                    node = null;
                }
                this.current = node;
            }
            return this.current;
        }

        @Override
        public final void onRemoved(Node<K, V> node) {
            Node<K, V> current = this.current;
            if (node == current) {
                // Steps back to the predecessor so the next call returns the removed node's
                // successor; if the head was removed, atStart restarts from the new head.
                Node<K, V> prev = current.prev;
                this.current = prev;
                this.atStart = prev == null;
            }
        }
    }
}
