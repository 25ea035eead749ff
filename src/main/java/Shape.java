/**
 * An area in the lane plane that can be tested against a circle. The plain shape has no
 * extent and touches nothing; Quat is the segment shape.
 */
public class Shape {
    /** True when the circle at (x, y) with radius r touches the shape. */
    public boolean contains(float x, float y, float r) {
        return false;
    }
}
