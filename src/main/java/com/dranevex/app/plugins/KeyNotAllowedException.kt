package com.dranevex.app.plugins

/** Thrown when a key is not allowed by the secure store. */
class KeyNotAllowedException(key: String) :
    IllegalArgumentException("Key not allowed: $key")
