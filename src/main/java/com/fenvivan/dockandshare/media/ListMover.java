/*
 * Moves one list element to a new index in place by repeated adjacent swaps.
 */
package com.fenvivan.dockandshare.media;

import java.util.Collections;
import java.util.List;

/**
 * This class performs a move of an item in a list to a 
 * new position in the list
 *
 */
public class ListMover {
	
	public static <T> boolean moveItem(List<T> list, int fromIndex, int toIndex) {
		if(list == null 
				|| list.size() <= 1
				|| fromIndex == toIndex
				|| fromIndex < 0
				|| toIndex < 0
				|| fromIndex >= list.size()
				|| toIndex >= list.size()) {
			// Cannot move
		} else {
			// Example: from 3 to 1, step -1 swaps (3,2) then (2,1), so the old items at 1 and 2
			// each shift up one place.
			int step = (toIndex < fromIndex) ? -1 : 1;
			for(int i = fromIndex; i != toIndex; i+=step) {
				Collections.swap(list, i, i+step);
			}
			return true;
		}
		return false;
	}
	
}
