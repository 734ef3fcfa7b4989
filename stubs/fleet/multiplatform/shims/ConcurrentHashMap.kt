// Stand-in of the host IDE's API (not the IDE itself).
package fleet.multiplatform.shims

typealias ConcurrentHashMap<K, V> = java.util.concurrent.ConcurrentHashMap<K, V>
