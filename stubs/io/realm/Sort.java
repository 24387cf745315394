// Stand-in for Realm's Sort (Realm is served only as Android native code).
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
