/*
 * Holds one backend reply: an integer status code and how long to wait before the next request,
 * compared and hashed by both fields. The constructor rejects a zero status, and toString maps
 * codes 1 to 3 to readable names.
 */
package transport;

import linearsolver.OrientationCodes;

public final class BackendResponse {
    public final int status;
    public final long nextRequestWaitMillis;

    public BackendResponse(int status, long nextRequestWaitMillis) {
        // Zero stands for a missing status here, so every constructed instance holds a nonzero
        // code.
        if (status == 0) throw new NullPointerException("Null status");
        this.status = status;
        this.nextRequestWaitMillis = nextRequestWaitMillis;
    }

    @Override
    public final boolean equals(Object object) {
        if (object != this) {
            if (!(object instanceof BackendResponse)) return false;
            BackendResponse other = (BackendResponse) object;
            if (this.status != other.status) return false;
            if (this.nextRequestWaitMillis != other.nextRequestWaitMillis) return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The status enters the hash through OrientationCodes.ordinal, not as its raw code; the
        // 64-bit wait is folded into 32 bits by xoring its high and low halves.
        int statusOrdinal = OrientationCodes.ordinal(this.status);
        long waitMillis = this.nextRequestWaitMillis;
        return (statusOrdinal ^ 1000003) * 1000003 ^ (int)(waitMillis >>> 32 ^ waitMillis);
    }

    @Override
    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder("BackendResponse{status=");
        int status = this.status;
        // Codes 1, 2 and 3 print as OK, TRANSIENT_ERROR and FATAL_ERROR; any other code prints as
        // "null".
        stringBuilder.append(status != 1 ? (status != 2 ? (status != 3 ? "null" : "FATAL_ERROR") : "TRANSIENT_ERROR") : "OK");
        stringBuilder.append(", nextRequestWaitMillis=");
        stringBuilder.append(this.nextRequestWaitMillis);
        stringBuilder.append("}");
        return stringBuilder.toString();
    }
}
