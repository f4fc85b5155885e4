/*
 * Immutable holder of two values that can be used as a hash key. Equality and hash cover both
 * components, and either component may be null. The hash is computed once in the constructor and
 * returned from then on. B_COMPARATOR sorts pairs by their second value.
 */
package com.torlavex.cs.util;

/**
 * Class for storing A and B 
 */
public class Pair<A, B> {

    public static final String SCCS_ID = "@(#) %full_filespec: Pair.java,3:java:W#2 %";

    /** Orders pairs by their B values, which must be mutually Comparable. */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static final java.util.Comparator<Pair> B_COMPARATOR = new java.util.Comparator<Pair>() {
        public int compare(Pair p1, Pair p2) {
            // The first pair's B is cast to Comparable. A null B throws NullPointerException, and
            // a value that is not Comparable throws ClassCastException.
            return ((Comparable) p1.getB()).compareTo(p2.getB());
        }
    };

    private final A a;
    private final B b;
    /**
     * Cached at construction, so it stays correct only while the hash codes of a and b do not
     * change afterwards.
     */
    private final int hashCode;

    public Pair(A a, B b) {
        this.a = a;
        this.b = b;
        hashCode = calculateHashCode(a, b);
    }

    public A getA() { 
        return a;
    }

    public B getB() {
        return b;
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    /**
     * A null component counts as 0. Example: hashes 2 and 3 give 31*(31*1+2)+3 = 1026.
     */
    private static <T1, T2> int calculateHashCode(T1 a, T2 b) {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((a == null) ? 0 : a.hashCode());
        result = prime * result + ((b == null) ? 0 : b.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Compares exact classes, so an instance of a Pair subclass never equals a plain Pair.
        if (getClass() != obj.getClass()) {
            return false;
        }
        Pair other = (Pair) obj;
        if (a == null) {
            if (other.a != null) {
                return false;
            }
        } else if (!a.equals(other.a)) {
            return false;
        }
        if (b == null) {
            if (other.b != null) {
                return false;
            }
        } else if (!b.equals(other.b)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('(');
        sb.append(a);
        sb.append('/');
        sb.append(b);
        sb.append(')');
        return sb.toString();
    }
}
