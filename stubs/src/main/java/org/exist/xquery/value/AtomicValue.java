// Stand-in for the eXist-db 2.0 API (not served): a single value, which is a sequence of itself.
package org.exist.xquery.value;

public abstract class AtomicValue implements Item, Sequence {

	@Override
	public Item itemAt(int pos) {
		return pos == 0 ? this : null;
	}

	@Override
	public int getItemCount() {
		return 1;
	}
}
