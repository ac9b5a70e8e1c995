/*
 * Keeps up to five chat rooms, newest first, in a Vector created along with the list. addRecent
 * moves a room to the front and drops the oldest one when the list is full. Lookups compare rooms
 * with ChatRoom.matches, or by name without regard to case.
 */
package unnamed;

import java.util.Vector;

/**
 * Handles recent lists.
 *
 */
public class RecentList extends GroupBase {

    private Vector items;

    public Vector getItems() {
        
        return items;
        
    }

    public void clearItems() {
        
        items.removeAllElements();

    }

    public int getItemCount() {
        
        return items.size();

    }

    /**
     * Moves the room to the front, keeping at most five entries.
     *
     * @param obj room to add
     */
    public void addRecent(Object obj) {

        // Example: [A,B,C,D,E] plus F drops E and gives [F,A,B,C,D]. Adding C instead removes it
        // first, so the count falls to 4, nothing is dropped and the list becomes [C,A,B,D,E].
        int itemCount = items.size();
        ChatRoom room = (ChatRoom) obj;

        if (itemCount > 0) {

            for (int i = 0; i < itemCount; i++) {
                
                ChatRoom listed = (ChatRoom) items.elementAt(i);

                if (listed.matches(room)) {

                    itemCount--;
                    items.removeElement(listed);
                    break;

                }
            }
        }

        if (itemCount == 5) {

            items.removeElementAt(4);

        }

        items.insertElementAt(room, 0);

    }

    public int indexOf(ChatRoom room) {

        if (items != null) {

            for (int i = 0; i < getItemCount(); i++) {

                ChatRoom listed = (ChatRoom) items.elementAt(i);

                if (listed.matches(room)) {
                    
                    return i;

                }
            }
        }

        return -1;

    }

    public int countUnread() {
        
        int count = 0;

        if (items != null) {

            for (int i = 0; i < getItemCount(); i++) {

                ChatRoom room = (ChatRoom) items.elementAt(i);

                // Null entries are skipped.
                if (room != null && room.unread) {
                    
                    count++;

                }
            }

            return count;

        }

        return 0;

    }

    /**
     * After the room chats were closed (their messages read): no room counts as unread.
     */
    public void refresh() {
        for (int i = 0; i < getItemCount(); i++) {
            ((ChatRoom) items.elementAt(i)).unread = false;
        }
    }

    public ChatRoom findByName(String jid) {

        if (items != null) {

            int size = getItemCount();
            
            for (int i = 0; i < size; i++) {

                ChatRoom listed = (ChatRoom) items.elementAt(i);

                if (listed.name.toLowerCase().equals(jid.toLowerCase())) {
                    
                    return listed;

                }
            }
        }

        return null;
    }

    public void setItems(Object[] objArray) {

        items.removeAllElements();

        int len = objArray.length;

        // Only the first five entries are taken, each inserted at the front, so their order
        // reverses: [x0,x1,x2] becomes [x2,x1,x0].
        if (len > 5) {

            len = 5;

        }

        for (int i = 0; i < len; i++) {
            
            items.insertElementAt(objArray[i], 0);

        }
    }

    public ChatRoom[] toArray() {

        int itemCount = getItemCount();

        if (itemCount > 0) {
            
            ChatRoom[] array = new ChatRoom[itemCount];
            items.copyInto(array);

            return array;

        }

        // An empty list gives null rather than an empty array.
        return null;

    }

    public RecentList(String title) {

        super(title);
        items = new Vector(5);

    }
}
