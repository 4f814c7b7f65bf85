package com.quarivia.objectstore

import java.util.concurrent.ConcurrentHashMap

/**
 * The non-null bounds match ConcurrentHashMap, which rejects null keys and values.
 */
fun <K : Any, V : Any> concurrentHashMap(): MutableMap<K, V> = ConcurrentHashMap()
