/* Device stand-in: the address book file behind PIM's contact list (see PIM). */
package javax.microedition.pim;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

class FileContactList implements ContactList {
    private final Path file;

    FileContactList(String file) {
        this.file = Paths.get(file);
    }

    public Enumeration items() throws PIMException {
        Vector items = new Vector();
        try {
            if (Files.exists(file)) {
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    if (!line.isEmpty()) {
                        items.addElement(FileContact.parse(this, line));
                    }
                }
            }
        } catch (IOException e) {
            throw new PIMException(e.toString());
        }
        return items.elements();
    }

    public boolean isSupportedField(int field) {
        return field == Contact.NAME || field == Contact.FORMATTED_NAME || field == Contact.TEL;
    }

    public int stringArraySize(int field) {
        return field == Contact.NAME ? 5 : 0;
    }

    public Contact createContact() {
        return new FileContact(this);
    }

    public void close() {
    }

    synchronized void append(String line) throws PIMException {
        try {
            List<String> lines = new ArrayList<String>();
            lines.add(line);
            Files.write(file, lines, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new PIMException(e.toString());
        }
    }
}
