/*
 * Shared SWT key listener that turns registered key combinations into Selection events on chosen
 * widgets. Callers register pairs of a modifier mask and a key code against a widget through
 * addMapping, and remove them through removeMapping. handleEvent first applies built-in CTRL+A and
 * CTRL+D select-all and deselect-all for trees and tables. It then looks the pressed combination
 * up in the same map. All map access is synchronized on the map itself.
 */
package net.za.grasser.duplicate.gui.events;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.Widget;

public class HotKeyListener implements Listener {

	private static HotKeyListener singleton = null;

	private HotKeyListener() {
	}

	public static final HotKeyListener getInstance() {
		if (singleton == null)
			singleton = new HotKeyListener();
		return singleton;
	}

	/**
	 * Holds one widget per key combination; adding an existing combination replaces its widget.
	 */
	private Map<HotKey, Widget> keyMap = new HashMap<HotKey, Widget>();

	public void addMapping(int pStateMask, int pKeyCode, Widget pWidget) {
		addMapping(new HotKey(pStateMask, pKeyCode), pWidget);
	}

	public void addMapping(HotKey pHot, Widget pWidget) {
		synchronized (keyMap) {
			keyMap.put(pHot, pWidget);
		}
	}

	public void removeMapping(HotKey pHot) {
		synchronized (keyMap) {
			keyMap.remove(pHot);
		}
	}

	public void removeMapping(int pStateMask, int pKeyCode) {
		removeMapping(new HotKey(pStateMask, pKeyCode));
	}

	/**
	 * Widgets without a public isEnabled method count as enabled, while any other reflective
	 * failure counts as disabled, so no hot key fires for them.
	 */
	private static boolean isEnabled(Widget widget) {
		try {
			Method m = widget.getClass().getMethod("isEnabled", (Class[]) null);
			return (Boolean)m.invoke(widget);
		} catch (SecurityException e) {
			return false;
		} catch (NoSuchMethodException e) {
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		} catch (IllegalAccessException e) {
			return false;
		} catch (InvocationTargetException e) {
			return false;
		}
	}

	@Override
	public void handleEvent(Event event) {
		// CTRL+A selects all and CTRL+D deselects all in trees and tables
		if (event.stateMask == SWT.CTRL) {
			if (event.keyCode == 'a') {
				// Select-all needs a widget created with SWT.MULTI, while deselect-all below works
				// on any tree or table.
				if (event.widget instanceof Tree && (event.widget.getStyle() & SWT.MULTI) == SWT.MULTI) {
					((Tree) event.widget).selectAll();
				} else if (event.widget instanceof Table && (event.widget.getStyle() & SWT.MULTI) == SWT.MULTI) {
					((Table) event.widget).selectAll();
				}
			} else if (event.keyCode == 'd') {
				if (event.widget instanceof Tree) {
					((Tree) event.widget).deselectAll();
				} else if (event.widget instanceof Table) {
					((Table) event.widget).deselectAll();
				}
			}
		}
		// The lookup runs even after the CTRL+A or CTRL+D handling above, so a mapping on those
		// keys fires as well.
		HotKey eventKey = new HotKey(event.stateMask, event.keyCode);
		Widget widget;
		synchronized (keyMap) {
			widget = keyMap.get(eventKey);
		}
		// The disposal check comes before isEnabled because SWT throws when methods are called on
		// a disposed widget.
		if (widget != null && !widget.isDisposed() && isEnabled(widget)) {
			Event newEvent = new Event();
			newEvent.widget = widget;
			newEvent.button = event.button;
			newEvent.character = event.character;
			newEvent.count = event.count;
			newEvent.data = event.data;
			newEvent.detail = event.detail;
			newEvent.display = event.display;
			newEvent.doit = true;
			newEvent.end = event.end;
			newEvent.gc = event.gc;
			newEvent.height = event.height;
			newEvent.index = event.index;
			newEvent.item = event.item;
			newEvent.keyCode = event.keyCode;
			newEvent.start = event.start;
			newEvent.stateMask = event.stateMask;
			newEvent.text = event.text;
			// Keeps only the low 32 bits of the current millisecond clock to fit the int field.
			newEvent.time = (int) (new Date().getTime() & 0xFFFFFFFFL);
			// Sent as a Selection so the target's selection listeners run as though it had been
			// clicked.
			newEvent.type = SWT.Selection;
			newEvent.width = event.width;
			newEvent.x = event.x;
			newEvent.y = event.y;
			newEvent.widget.notifyListeners(newEvent.type, newEvent);
			// Cancels the original key event's default handling once the hot key has been served.
			event.doit = false;
		}
	}

}
