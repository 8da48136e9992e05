package com.lzf.easyfloat.enums;

/**
 * Stand-in for EasyFloat's side patterns (not served): which side a float snaps to.
 */
public enum SidePattern {
    DEFAULT, RESULT_SIDE, AUTO_SIDE
}
