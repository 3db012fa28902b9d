package com.pelvitix.mariliamendoncaffline;

/**
 * The type of the screens' cache status task field, which is only ever cleared; no such task is
 * started anywhere.
 */
final class CacheStatusTask {
}
