package com.lzf.easyfloat.anim;

/**
 * Stand-in for EasyFloat's default show/hide animation (not served); the float manager stand-in
 * shows floats without animation.
 */
public class DefaultAnimator {
}
