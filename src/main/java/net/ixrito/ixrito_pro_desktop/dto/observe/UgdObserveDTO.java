package net.ixrito.ixrito_pro_desktop.dto.observe;

/**
 * A UGD choice of the profile, named in the chosen language.
 */
public class UgdObserveDTO {

	private final String id;
	private final String dgdId;
	private final String name;

	public UgdObserveDTO(String id, String dgdId, String name) {
		this.id = id;
		this.dgdId = dgdId;
		this.name = name;
	}

	public String getId() {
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
