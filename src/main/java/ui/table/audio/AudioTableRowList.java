/*
 * Holds audio table rows in display order and finds them by track id, with wrap-around next and
 * previous steps and a random pick for moving through the list. Each lookup is a linear scan in
 * which the first row with a matching id wins.
 */
package ui.table.audio;

import java.util.ArrayList;

//==========================================================================
public class AudioTableRowList extends ArrayList<AudioTableRow>
{
	//======================================================================
	private static final long serialVersionUID = 1;
	//----------------------------------------------------------------------
	public boolean contains(long audioId)
	{
		boolean result = false;
		AudioTableRow currentItem;
		
		for( int i = 0; i < size(); i++ )
		{
			currentItem = get(i);
			
			// The scan stops at the first match, so a later row with the same id is never
			// returned.
			if( audioId == currentItem.getAudioId() )
			{
				result = true;
				break;
			}
		}
		
		return result;
	}
	//----------------------------------------------------------------------
	public void searchText(String text)
	{
		
	}
	//----------------------------------------------------------------------
	public AudioTableRow get(long audioId)
	{
		AudioTableRow result = null, currentItem;
		
		for( int i = 0; i < size(); i++ )
		{
			currentItem = get(i);
			
			if( audioId == currentItem.getAudioId() )
			{
				result = currentItem;
				break;
			}
		}
		
		return result;
	}
	//----------------------------------------------------------------------
	public AudioTableRow getNextTo(long audioId)
	{
		// The last row wraps to the first, and an id that is not found also returns the first row;
		// an empty list returns null. For example, with ids [5, 7, 9], both getNextTo(9) and
		// getNextTo(4) return the row with id 5.
		if( size() != 0 )
		{
			AudioTableRow currentItem ;
	
			for( int i = 0; i < size(); i++ )
			{
				currentItem = get(i);
	
				if( audioId == currentItem.getAudioId() )
				{
					if( i == size() - 1 )
						return get(0);
					else
						return get(i + 1);
				}
			}
	
			return get(0);
		}
		
		return null;
	}
	//----------------------------------------------------------------------
	public AudioTableRow getPreviousTo(long audioId)
	{
		if( size() != 0 )
		{
			AudioTableRow currentItem;
	
			// The scan runs from the last index down to 1, and a match at i returns row i - 1. An
			// id at index 0 or not found reaches the final return of the last row. For example,
			// with ids [5, 7, 9], getPreviousTo(7) returns 5 and getPreviousTo(5) returns 9.
			for( int i = size() - 1; i > 0; i-- )
			{
				currentItem = get(i);
	
				if( audioId == currentItem.getAudioId() )
				{
					if ( i == 0 )
						return get(size() -1);
					else
						return get(i - 1);
				}
			}
	
			return get(size() -1);
		}
		
		return null;
	}
	//----------------------------------------------------------------------
	public AudioTableRow getRandom(long playedAudioId)
	{
		if( size() != 0 )
		{
			AudioTableRow currentItem = null;
	
			// Up to three random indexes in 0 to size - 1 are tried to find a row other than the
			// playing one. If all three land on it, that row is returned, and a one-row list
			// always returns its only row.
			for( long i = 3; i > 0; i-- )
			{
				int index = (int)(Math.random() * size());
				currentItem = get(index);
	
				if( playedAudioId != currentItem.getAudioId())
					return currentItem;
			}
	
			return currentItem;
		}
		
		return null;
	}
	//----------------------------------------------------------------------
}
//==========================================================================
