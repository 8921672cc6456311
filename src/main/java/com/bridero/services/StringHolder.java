package com.bridero.services;

/**
 * simple container class to hold a string value
 */
final class StringHolder {
    /**
     * the string value
     */
    final String value;

    /**
     * Constructor
     *
     * @param first the string param that will be stored
     */
    public StringHolder(String first) {
        this.value = first;
    }
}
