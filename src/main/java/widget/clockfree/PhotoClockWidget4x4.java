/*
 * Empty subclass that inherits all of PhotoClockWidget's behaviour as a separate provider.
 */
package widget.clockfree;

public class PhotoClockWidget4x4 extends PhotoClockWidget {
}
