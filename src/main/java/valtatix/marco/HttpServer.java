/*
 * Declares an empty public class with no fields or methods of its own.
 */
package valtatix.marco;

public class HttpServer {
}
