/*
 * Empty subclass that inherits all of PhotoClockWidget's behaviour as a separate provider.
 */
package widget.clockfree;

public class PhotoClockWidget3x3 extends PhotoClockWidget {
}
