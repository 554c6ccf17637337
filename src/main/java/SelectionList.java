/*
 * Builds MIDP implicit lists of string items backed by a Vector and an ItemHandler. createList
 * fills a new list from a table, adds commands that depend on whether the table is empty and
 * whether selection is allowed, applies the shared style and displays the list. The public
 * constructor creates an empty list with a fixed pair of commands.
 */
import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.List;

public final class SelectionList extends List
{
	private static int itemTextWidth = 32;
	public ItemHandler itemHandler;
	public Vector items;
	public boolean dirty;

	private SelectionList( int captionKey, Vector items, ItemHandler itemHandler )
	{
		super( Utils.getString( captionKey ), List.IMPLICIT );
		this.items = items;
		this.itemHandler = itemHandler;
		dirty = false;
	}

	public SelectionList( int captionKey, ItemHandler handler, CommandListener listener )
	{	
		super( Utils.getString( captionKey ), List.IMPLICIT );
		itemHandler = handler;

		addCommand( Gui.commands[9]  );
		setSelectCommand( Gui.commands[9]  );
		addCommand( Gui.commands[4] );
		Gui.applyStyle( this );

		setCommandListener( listener );

		items = new Vector();
	}

	public static List createList( int captionKey, Vector table, ItemHandler handler, int selectedIndex, boolean allowSelection, CommandListener commandListener )
	{
		SelectionList newList = new SelectionList( captionKey, table, handler );

		if( table != null )
		{
			// Displayed texts are truncated to 32 through Utils.truncate, while items keeps the
			// full strings.
			for( int n = 0 ; n < table.size() ; n++ )
				newList.append( Utils.truncate( (String)table.elementAt( n ), itemTextWidth ), null );

			if( !allowSelection && !table.isEmpty() )
			{
				newList.addCommand( Gui.commands[9] );
				newList.setSelectCommand( Gui.commands[9] );
			}

			if( allowSelection )
				newList.addCommand( Gui.commands[Gui.playCommandIndex] );

			if( allowSelection )
				if( !table.isEmpty() )
					newList.addCommand( Gui.commands[29] );

			if( !table.isEmpty() )
				newList.addCommand( Gui.commands[26] );
		}

		newList.addCommand( Gui.commands[4] );
		Gui.applyStyle( newList );

		// Index 0 and out-of-range values leave the list's default selection.
		if( selectedIndex > 0 && selectedIndex < newList.size() )
			newList.setSelectedIndex( selectedIndex, true );

		newList.setCommandListener( commandListener );

		Utils.show( newList );
		return newList;
	}
}
