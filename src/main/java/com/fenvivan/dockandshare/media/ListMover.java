package com.fenvivan.dockandshare.media;

import java.util.Collections;
import java.util.List;

/**
 * This class performs a move of an item in a list to a 
 * new position in the list
 *
 */
public class ListMover {
	
	public static <T> boolean moveItem(List<T> toMove, int amount, int direction) {
		if(toMove == null 
				|| toMove.size() <= 1
				|| amount == direction
				|| amount < 0
				|| direction < 0
				|| amount >= toMove.size()
				|| direction >= toMove.size()) {
			// Cannot move
		} else {
			int step = (direction < amount) ? -1 : 1;
			for(int i = amount; i != direction; i+=step) {
				Collections.swap(toMove, i, i+step);
			}
			return true;
		}
		return false;
	}
	
}
