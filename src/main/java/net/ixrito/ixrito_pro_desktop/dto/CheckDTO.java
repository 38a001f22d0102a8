package net.ixrito.ixrito_pro_desktop.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * One check of a code: the item it found and the UTC time "yyyy-MM-dd HH:mm:ss" it was made.
 */
public class CheckDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * createdAt stays the server's string; turning it into local time is left to whoever shows it.
	 */
	@JsonProperty(value="item")
	private ItemDTO item;

	@JsonProperty(value="created_at")
	private String createdAt;

	public ItemDTO getItem() {
		return item;
	}

	public String getCreatedAt() {
		return createdAt;
	}
}
