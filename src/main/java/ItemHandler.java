/**
 * Takes the item chosen in a SelectionList.
 */
public interface ItemHandler {
    /**
     * Index is the list's selected index, passed on by the select command.
     */
    void handleItem(int index);
}
