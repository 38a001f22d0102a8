/*
 * Store type record as the API sends it: a numeric id and a name for each of ru, kk and en, filled
 * by Jackson. The int constructor makes a record known only by its id, with null names.
 */
package net.ixrito.ixrito_pro_desktop.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Store type with its names in each language.
 */
public class StoreTypeDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty(value="id")
	private int id;

	@JsonProperty(value="name_ru")
	private String nameRu;

	@JsonProperty(value="name_kk")
	private String nameKk;

	@JsonProperty(value="name_en")
	private String nameEn;

	public StoreTypeDTO() {
	}

	public StoreTypeDTO(int id) {
		this.id = id;
	}

	public int getId() {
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
}
