// Stand-in for MaterialIntroView's FocusGravity: where on the target the highlight sits (styling
// only in this stand-in).
package co.mobiwise.materialintro.shape;

public enum FocusGravity {
    /**
     * Only LEFT is defined here; the library also has CENTER and RIGHT.
     */
    LEFT
}
