/*
 * Declares an empty class in the device package, with no fields or methods.
 */
package valtatix.device;

public class Webcam
{
}
