package com.lzf.easyfloat.enums;

/**
 * Stand-in for EasyFloat's show patterns (not served): when a float is shown.
 */
public enum ShowPattern {
    ALL_TIME
}
