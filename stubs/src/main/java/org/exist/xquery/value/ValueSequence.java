// Stand-in for the eXist-db 2.0 API (not served): a sequence that items are added to.
package org.exist.xquery.value;

import java.util.ArrayList;
import java.util.List;

import org.exist.xquery.XPathException;

public class ValueSequence implements Sequence {

	protected List<Item> items = new ArrayList<Item>();

	public void add(Item item) {
		items.add(item);
	}

	@Override
	public Item itemAt(int pos) {
		return items.get(pos);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	/**
	 * The string values of the items, separated by a space; the empty string for the empty
	 * sequence.
	 */
	@Override
	public String getStringValue() throws XPathException {
		StringBuilder value = new StringBuilder();
		for (Item item : items) {
			if (value.length() > 0) {
				value.append(' ');
			}
			value.append(item.getStringValue());
		}
		return value.toString();
	}
}
