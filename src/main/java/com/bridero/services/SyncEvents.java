package com.bridero.services;

/** Marks a screen that listens for the results of Download_Service's syncs. */
final class SyncEvents {
    interface SyncListener {
    }
}
