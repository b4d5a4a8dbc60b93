/*
 * Holds a number string and a language string, both fixed at construction and only readable
 * through getters.
 */
package com.belrito.android.common.configuration;

public class TestNumber {
    private String number;
    private String language;

    public TestNumber(String number, String language) {
        this.number = number;
        this.language = language;
    }
    
    public String getLanguage() {
        return language;
    }

    public String getNumber() {
        return number;
    }
}
