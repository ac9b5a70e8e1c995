/* Device stand-in: JSR-75 PIMList, the members the app calls (see PIM). */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
    Enumeration items() throws PIMException;

    boolean isSupportedField(int field);

    int stringArraySize(int field);

    void close() throws PIMException;
}
