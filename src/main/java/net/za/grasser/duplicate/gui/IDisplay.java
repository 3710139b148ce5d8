/*
 * A view implements this to show a status message and refresh its results.
 */
package net.za.grasser.duplicate.gui;

public interface IDisplay {
	void setStatus(final String message);
	void refreshResults();
}
