package com.fentanix.apiimpl.wsi;

/**
 * The Localization SOAP header: the caller's locale as a language tag, such as "en-US".
 */
public class Localization {
    public String Locale;
}
