/*
 * Immutable record of a city's name, country and airport code, all three set once by the
 * constructor.
 */
package com.bridero.services;

/** A city picked earlier in FlightsearchActivity. */
final class RecentCity {
    final String cityName;
    final String countryName;
    final String airportCode;

    RecentCity(String cityName, String countryName, String airportCode) {
        this.cityName = cityName;
        this.countryName = countryName;
        this.airportCode = airportCode;
    }
}
