package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Keeps movers in a Hashtable and steps each one once per update, in the table's enumeration
 * order.
 */
public class MoverRegistry {
	private Hashtable movers = null;

	public MoverRegistry() {
		this.movers = new Hashtable();
	}

	public void update() {
		Mover mover = null;

		for (Enumeration e = this.movers.elements(); e.hasMoreElements();) {
			mover = (Mover) e.nextElement();
			mover.step();
		}
	}
}
