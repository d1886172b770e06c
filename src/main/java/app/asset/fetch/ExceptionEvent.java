/*
 * Wraps an exception so that Logger.log can write it to the error log.
 */
package app.asset.fetch;

final class ExceptionEvent {

    final Exception exception;

    ExceptionEvent(Exception e) {
        exception = e;
    }
}
