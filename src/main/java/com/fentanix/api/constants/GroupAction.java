package com.fentanix.api.constants;

/**
 * How the words of a content search item are grouped.
 */
public enum GroupAction {
    ALL, ANY, IN, NEAR, NONE, PARAGRAPH, PHRASE, SENTENCE, UNIT, VQL
}
