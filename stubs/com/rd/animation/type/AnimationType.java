// Replacement for PageIndicatorView's AnimationType (com.romandanylyk:pageindicatorview, not served
// here): NONE draws every dot filled; FILL draws unselected dots as rings.
package com.rd.animation.type;

public enum AnimationType {
    NONE,
    FILL
}
