package net.ixrito.ixrito_pro_desktop.dto.observe;

/**
 * A store type choice of the profile, named in the chosen language.
 */
public class StoreTypeObserveDTO {

	private final int id;
	private final String name;

	public StoreTypeObserveDTO(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	/**
	 * Controls that show their items through toString display the name, not the id.
	 */
	@Override
	public String toString() {
		return name;
	}
}
