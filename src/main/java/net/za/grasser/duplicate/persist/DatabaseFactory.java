package net.za.grasser.duplicate.persist;

/**
 * Hands out the one database of the program.
 */
public final class DatabaseFactory {
	/**
	 * Made when the class loads, and shared by every caller.
	 */
	private static final Database database = new SQLDatabase();

	private DatabaseFactory() {
	}

	public static Database getDatabase() {
		return database;
	}
}
