package net.ixrito.ixrito_pro_desktop.dto.observe;

import java.util.ArrayList;
import java.util.List;

/**
 * A DGD choice of the profile, named in the chosen language, with its UGD choices.
 */
public class DgdObserveDTO {

	private final String id;
	private final String name;
	/**
	 * The list is final but mutable: getUgdList hands out the live list, and addUgd never drops
	 * duplicates.
	 */
	private final List<UgdObserveDTO> ugdList = new ArrayList<>();

	public DgdObserveDTO(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public List<UgdObserveDTO> getUgdList() {
		return ugdList;
	}

	public void addUgd(UgdObserveDTO ugd) {
		ugdList.add(ugd);
	}

	/**
	 * Controls that show their items through toString display the name, not the id.
	 */
	@Override
	public String toString() {
		return name;
	}
}
