package com.bridero.services;

/**
 * Basic container class that stores a string pair
 */
final class StringPair {
    /**
     * the key string
     */
    final String key;
    /**
     * the value
     */
    private final String value;

    /**
     * Constructor
     *
     * @param first  the key
     * @param second the value
     */
    public StringPair(String first, String second) {
        this.key = first;
        this.value = second;
    }
}
