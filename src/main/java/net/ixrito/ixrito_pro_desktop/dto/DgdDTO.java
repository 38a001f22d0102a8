/*
 * DGD record as the API sends it, with a string id and a name for each of ru, kk and en, all
 * filled by Jackson. Jackson skips ugdList, which addUgd fills afterwards. The one-argument
 * constructor makes a record known only by its id, with null names.
 */
package net.ixrito.ixrito_pro_desktop.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * DGD with its names in each language; the UGD list is joined on the client.
 */
public class DgdDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty(value="id")
	private String id;

	@JsonProperty(value="name_ru")
	private String nameRu;

	@JsonProperty(value="name_kk")
	private String nameKk;

	@JsonProperty(value="name_en")
	private String nameEn;

	@JsonIgnore
	private List<UgdDTO> ugdList;

	public DgdDTO() {
	}

	public DgdDTO(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String getNameRu() {
		return nameRu;
	}

	public String getNameKk() {
		return nameKk;
	}

	public String getNameEn() {
		return nameEn;
	}

	public List<UgdDTO> getUgdList() {
		return ugdList;
	}

	/**
	 * Creates the list on the first call, so getUgdList stays null until a UGD is added; adding
	 * the same UGD twice keeps both entries.
	 */
	public void addUgd(UgdDTO ugd) {
		if (ugdList == null) {
			ugdList = new ArrayList<>();
		}
		ugdList.add(ugd);
	}
}
