package dk.melvania.dme.data;

/**
 * The DME user: the login name and the password used for the server's basic authentication and
 * for the local encryption key.
 */
public class User {
	private String name;
	private String password;
	private boolean loggedIn;
	private boolean locked;

	public User() {
		this("", "");
	}

	public User(String name, String password) {
		this.name = name == null ? "" : name;
		this.password = password == null ? "" : password;
	}

	public String getName() { return name; }
	public String getPassword() { return password; }

	public synchronized boolean isLoggedIn() { return loggedIn; }
	public synchronized void setLoggedIn(boolean loggedIn) { this.loggedIn = loggedIn; }

	public synchronized boolean isLocked() { return locked; }
	public synchronized void setLocked(boolean locked) { this.locked = locked; }
}
