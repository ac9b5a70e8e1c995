/* Device stand-in: one contact of the address book file (see PIM). */
package javax.microedition.pim;

import java.util.ArrayList;
import java.util.List;

class FileContact implements Contact {
    private final FileContactList list;
    private String[] name;
    private String formatted;
    private final List<String> numbers = new ArrayList<String>();
    private final List<Integer> attributes = new ArrayList<Integer>();

    FileContact(FileContactList list) {
        this.list = list;
    }

    static FileContact parse(FileContactList list, String line) {
        String[] parts = line.split("\t", -1);
        FileContact contact = new FileContact(list);
        if (parts[0].length() > 0 || parts[1].length() > 0) {
            contact.name = new String[5];
            contact.name[NAME_GIVEN] = parts[0];
            contact.name[NAME_FAMILY] = parts[1];
        }
        contact.formatted = parts[2].length() > 0 ? parts[2] : null;
        for (int i = 3; i < parts.length; i++) {
            int colon = parts[i].indexOf(':');
            contact.attributes.add(Integer.valueOf(parts[i].substring(0, colon)));
            contact.numbers.add(parts[i].substring(colon + 1));
        }
        return contact;
    }

    public int countValues(int field) {
        switch (field) {
            case NAME: return name == null ? 0 : 1;
            case FORMATTED_NAME: return formatted == null ? 0 : 1;
            case TEL: return numbers.size();
            default: return 0;
        }
    }

    public String getString(int field, int index) {
        return field == TEL ? numbers.get(index) : formatted;
    }

    public String[] getStringArray(int field, int index) {
        return name;
    }

    public int getAttributes(int field, int index) {
        return field == TEL ? attributes.get(index) : ATTR_NONE;
    }

    public void addString(int field, int attributes, String value) {
        if (field == TEL) {
            numbers.add(value);
            this.attributes.add(attributes);
        } else {
            formatted = value;
        }
    }

    public void addStringArray(int field, int attributes, String[] value) {
        name = value;
    }

    public void commit() throws PIMException {
        StringBuilder line = new StringBuilder();
        line.append(field(name == null ? null : name[NAME_GIVEN])).append('\t');
        line.append(field(name == null ? null : name[NAME_FAMILY])).append('\t').append(field(formatted));
        for (int i = 0; i < numbers.size(); i++) {
            line.append('\t').append(attributes.get(i)).append(':').append(field(numbers.get(i)));
        }
        list.append(line.toString());
    }

    private static String field(String value) {
        return value == null ? "" : value.replace('\t', ' ').replace('\n', ' ');
    }
}
