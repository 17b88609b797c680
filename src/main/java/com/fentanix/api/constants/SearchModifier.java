package com.fentanix.api.constants;

/**
 * How a content search item is matched.
 */
public enum SearchModifier {
    BOOST, FUZZY, PROXIMITY
}
