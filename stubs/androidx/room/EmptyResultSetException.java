// Stand-in for room-rxjava2's EmptyResultSetException (room-rxjava2 is not served at a version that fits
// Room 2.3): the error a Single query reports when it finds no row.
package androidx.room;

public class EmptyResultSetException extends RuntimeException {
    public EmptyResultSetException(String message) {
        super(message);
    }
}
