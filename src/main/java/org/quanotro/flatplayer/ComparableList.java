/*
 * ArrayList whose remove(Object) and contains call each stored element's equals with the argument
 * and stop at the first match. A null element in the list would throw NullPointerException in both
 * methods.
 */
package org.quanotro.flatplayer;

import java.util.ArrayList;

public class ComparableList<T> extends ArrayList<T> {

	@Override
	public boolean remove(Object object) {
	    int countElements = this.size();
	    for( int i = 0; i < countElements; i++) {
	        T t = this.get(i);
	        if (t.equals(object)) {
	            this.remove(i);
	            return true;
	        }
	    }
	    return false;
	}

	@Override
	public boolean contains(Object object) {
	    int countElements = this.size();
	    for( int i = 0; i < countElements; i++) {
	        T t = this.get(i);
	        if (t.equals(object)) {
	            return true;
	        }
	    }
	    return false;
	}
}
