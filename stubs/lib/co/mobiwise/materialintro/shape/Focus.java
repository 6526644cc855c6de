// Stand-in for MaterialIntroView's Focus: the size of the highlight around the target (styling
// only in this stand-in).
package co.mobiwise.materialintro.shape;

public enum Focus {
    /**
     * Only MINIMUM is defined here; the library's Focus also has ALL and NORMAL.
     */
    MINIMUM
}
