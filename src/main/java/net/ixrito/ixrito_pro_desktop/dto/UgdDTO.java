/*
 * UGD record as the API sends it: a string id, the string id of its DGD under the JSON key dgd_id,
 * and a name for each of ru, kk and en. DgdDTO.addUgd takes these records into a DGD's list. The
 * one-argument constructor sets only the id.
 */
package net.ixrito.ixrito_pro_desktop.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * UGD with the id of its DGD and its names in each language.
 */
public class UgdDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty(value="id")
	private String id;

	@JsonProperty(value="dgd_id")
	private String dgdId;

	@JsonProperty(value="name_ru")
	private String nameRu;

	@JsonProperty(value="name_kk")
	private String nameKk;

	@JsonProperty(value="name_en")
	private String nameEn;

	public UgdDTO() {
	}

	public UgdDTO(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String getDgdId() {
		return dgdId;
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
