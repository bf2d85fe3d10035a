// Stand-in for the unserved Android support library: only the members this app calls.
package android.support.v4.util;

import java.util.LinkedHashSet;

/**
 * Iterates in insertion order, unlike the support library's ArraySet.
 */
public class ArraySet<E> extends LinkedHashSet<E> {
}
